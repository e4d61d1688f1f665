/*
 * Fetches the latest release, or one tagged release, of owner/repo from the GitHub releases API at
 * auto-update.api-url (default api.github.com), and turns the JSON answer into a ReleaseInfo.
 * getRelease keeps the tag without its leading v, the URL of the first asset whose name ends in
 * .jar, and whether compareVersions ranks that version above the running one. A non-200 status, a
 * release with no .jar asset, or any I/O or JSON error is logged and returns null, so callers must
 * handle null from both lookups.
 */
package fr.elrelia.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the plugin's releases from the GitHub releases API (base URL: auto-update.api-url)
 */
public class GitHubUpdateChecker {

    /**
     * This timeout, in milliseconds, covers both connecting and reading.
     */
    private static final int TIMEOUT = 10000;

    private final JavaPlugin plugin;
    private final String owner;
    private final String repo;
    private final String currentVersion;

    public GitHubUpdateChecker(JavaPlugin plugin, String owner, String repo, String currentVersion) {
        this.plugin = plugin;
        this.owner = owner;
        this.repo = repo;
        this.currentVersion = currentVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * @return the latest release (tag without "v", URL of its .jar asset), or null on failure
     */
    public ReleaseInfo getLatestRelease() {
        return getRelease("latest");
    }

    /**
     * @return the release of that version (tag "v" + version), or null when there is none
     */
    public ReleaseInfo getReleaseByTag(String version) {
        // A leading v or V is removed before "v" is added, so "1.4.0" and "v1.4.0" both request
        // tags/v1.4.0.
        return getRelease("tags/v" + version.replaceFirst("^[vV]", ""));
    }

    private ReleaseInfo getRelease(String which) {
        // The base URL is read from the config on every call rather than once at construction.
        String apiUrl = plugin.getConfig().getString("auto-update.api-url", "https://api.github.com");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "/repos/" + owner + "/" + repo + "/releases/" + which).openConnection();
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", "ElreLia-UpdateChecker");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // GitHub answers 404 for a tag that does not exist, so getReleaseByTag logs a warning
            // and returns null for an unknown version.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                plugin.getLogger().warning("Update check failed: HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                JSONObject release = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // getString throws a JSONException when tag_name is missing; it is a
                // RuntimeException, so the catch below handles it.
                String version = release.getString("tag_name").replaceFirst("^[vV]", "");
                String downloadUrl = null;
                JSONArray assets = release.optJSONArray("assets");
                // The loop stops at the first match, and names are compared in lower case, so
                // "Plugin.JAR" also matches.
                for (int i = 0; assets != null && i < assets.length() && downloadUrl == null; i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    if (asset.optString("name").toLowerCase().endsWith(".jar")) {
                        downloadUrl = asset.getString("browser_download_url");
                    }
                }
                if (downloadUrl == null) {
                    plugin.getLogger().warning("Release " + version + " has no .jar asset");
                    return null;
                }
                // The release counts as an update only when it is strictly newer; an equal version
                // gives false.
                return new ReleaseInfo(version, downloadUrl, compareVersions(version, currentVersion) > 0);
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Update check failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Compares two versions: numeric parts first, then a version without suffix (1.2.0) is newer
     * than the same with one (1.2.0-beta), and suffixes compare as text.
     *
     * @return more than 0 when a is newer than b
     */
    public static int compareVersions(String a, String b) {
        // Splitting at the first - or + separates the numeric core from an optional suffix, and
        // the limit of 2 keeps any later - or + inside the suffix: "1.2.0-beta+5" becomes "1.2.0"
        // and "beta+5".
        String[] first = a.replaceFirst("^[vV]", "").split("[-+]", 2);
        String[] second = b.replaceFirst("^[vV]", "").split("[-+]", 2);
        String[] numbersA = first[0].split("\\.");
        String[] numbersB = second[0].split("\\.");
        // A missing part counts as 0, so 1.2 equals 1.2.0. Comparing 1.10 with 1.9 compares 10
        // with 9 and returns 1.
        for (int i = 0; i < Math.max(numbersA.length, numbersB.length); i++) {
            int partA = i < numbersA.length ? parseNumber(numbersA[i]) : 0;
            int partB = i < numbersB.length ? parseNumber(numbersB[i]) : 0;
            if (partA != partB) {
                return Integer.compare(partA, partB);
            }
        }
        // When the numbers are equal, the version without a suffix is newer: 1.2.0 against
        // 1.2.0-beta gives 1.
        if (first.length != second.length) {
            return first.length == 1 ? 1 : -1;
        }
        // When both have suffixes, String.compareTo decides, so "beta" beats "alpha" while "rc10"
        // ranks below "rc9"; signum reduces the result to -1, 0 or 1.
        return first.length == 1 ? 0 : Integer.signum(first[1].compareTo(second[1]));
    }

    private static int parseNumber(String part) {
        // Only the leading digits are kept, so "3rc" gives 3 and "rc3" gives 0. A digit run above
        // Integer.MAX_VALUE throws NumberFormatException, which getRelease catches and logs.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Holds the result of one lookup and cannot change; updateAvailable was computed against the
     * running version when the object was built.
     */
    public static class ReleaseInfo {
        private final String version;
        private final String downloadUrl;
        private final boolean updateAvailable;

        public ReleaseInfo(String version, String downloadUrl, boolean updateAvailable) {
            this.version = version;
            this.downloadUrl = downloadUrl;
            this.updateAvailable = updateAvailable;
        }

        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        public String getVersion() {
            return version;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
