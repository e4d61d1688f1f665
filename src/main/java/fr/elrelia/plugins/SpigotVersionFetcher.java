/*
 * Queries the Spiget API for a Spigot resource's newest versions and turns each into a VersionInfo
 * with a formatted release day and a Spiget download URL. fetchVersionsByUrl first pulls the
 * resource id out of a spigotmc.org resource URL and then hands it to fetchVersions. Requests run
 * on the calling thread. On bad input or a failed request the caller gets an empty or partial
 * list, and no exception is thrown.
 */
package fr.elrelia.plugins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Fetches available versions for Spigot plugins using the Spiget API.
 */
public class SpigotVersionFetcher {

    /**
     * This is sent as the page size. The code itself keeps every element the API returns.
     */
    private static final int MAX_VERSIONS = 5;

    private final Logger logger;
    private final Gson gson;
    /**
     * Request paths appended to this base all start with "/".
     */
    private final String spigetApiBase;

    public SpigotVersionFetcher(Logger logger, String spigetApiBase) {
        this.logger = logger;
        this.gson = new Gson();
        this.spigetApiBase = spigetApiBase;
    }

    /** Base URL of the Spiget API (setting dependencies.spiget-api-url) */
    public String getApiBase() {
        return spigetApiBase;
    }

    /**
     * Version information with download URL
     */
    public static class VersionInfo {
        private final String id;
        private final String name;
        private final String releaseDate;
        private final String downloadUrl;

        public VersionInfo(String id, String name, String releaseDate, String downloadUrl) {
            this.id = id;
            this.name = name;
            this.releaseDate = releaseDate;
            this.downloadUrl = downloadUrl;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getReleaseDate() { return releaseDate; }
        public String getDownloadUrl() { return downloadUrl; }
    }

    /**
     * Extract resource ID from a Spigot download URL
     * Example: https://www.spigotmc.org/resources/luckperms.28140/download?version=123
     * Returns: 28140
     */
    public String extractResourceId(String spigotUrl) {
        // Null input and URLs without the resources segment give null before any splitting.
        if (spigotUrl == null || !spigotUrl.contains("spigotmc.org/resources/")) {
            return null;
        }

        try {
            // Pattern: /resources/name.RESOURCEID/
            String[] parts = spigotUrl.split("/resources/");
            if (parts.length < 2) return null;

            String resourcePart = parts[1];
            // For ".../resources/luckperms.28140/download?version=123", parts[1] is
            // "luckperms.28140/download?version=123". Splitting on dots gives ["luckperms",
            // "28140/download?version=123"]. The last piece is then cut at '/' and '?', leaving
            // "28140". A segment with no dot at all returns null.
            String[] resourceParts = resourcePart.split("\\.");
            if (resourceParts.length < 2) return null;

            // Get the resource ID (number after the last dot before /)
            String idPart = resourceParts[resourceParts.length - 1];
            idPart = idPart.split("/")[0].split("\\?")[0];

            return idPart;
        } catch (Exception e) {
            logger.warning("Failed to extract resource ID from URL: " + spigotUrl + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetch the last 5 versions for a Spigot resource
     *
     * @param resourceId The Spigot resource ID
     * @return List of VersionInfo objects (max 5)
     */
    public List<VersionInfo> fetchVersions(String resourceId) {
        List<VersionInfo> versions = new ArrayList<>();

        // An empty list is returned here, so callers can iterate without a null check.
        if (resourceId == null || resourceId.isEmpty()) {
            logger.warning("Invalid resource ID");
            return versions;
        }

        try {
            // Fetch versions from Spiget API
            // Sort by -releaseDate to get newest first
            String apiUrl = spigetApiBase + "/resources/" + resourceId + "/versions?size=" + MAX_VERSIONS + "&sort=-releaseDate";

            logger.info("Fetching versions from Spiget API: " + apiUrl);

            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "ElreLia-Plugin");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            // Any non-200 status yields an empty list rather than an exception.
            if (responseCode != 200) {
                logger.warning("Spiget API returned error code: " + responseCode);
                return versions;
            }

            // Read response
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            // Parse JSON array
            JsonArray jsonArray = gson.fromJson(response.toString(), JsonArray.class);

            // A body that is not a JSON array throws, and the catch below returns whatever the
            // list holds.
            for (JsonElement element : jsonArray) {
                JsonObject versionObj = element.getAsJsonObject();

                // A missing id becomes "", which yields a download URL ending in
                // "/versions//download".
                String versionId = versionObj.has("id") ? versionObj.get("id").getAsString() : "";
                String versionName = versionObj.has("name") ? versionObj.get("name").getAsString() : "Unknown";
                String releaseDate = "";

                if (versionObj.has("releaseDate")) {
                    // The value is read as seconds and multiplied by 1000 for Date's milliseconds,
                    // then formatted as year-month-day in the JVM's default time zone.
                    long timestamp = versionObj.get("releaseDate").getAsLong();
                    releaseDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp * 1000));
                }

                // Construct download URL
                String downloadUrl = spigetApiBase + "/resources/" + resourceId + "/versions/" + versionId + "/download";

                versions.add(new VersionInfo(versionId, versionName, releaseDate, downloadUrl));
            }

            logger.info("Successfully fetched " + versions.size() + " versions for resource " + resourceId);

        } catch (Exception e) {
            logger.severe("Error fetching versions from Spiget: " + e.getMessage());
            e.printStackTrace();
        }

        return versions;
    }

    /**
     * Fetch versions by extracting resource ID from download URL
     */
    public List<VersionInfo> fetchVersionsByUrl(String downloadUrl) {
        String resourceId = extractResourceId(downloadUrl);
        // A URL the extractor cannot parse yields an empty list without any network call.
        if (resourceId == null) {
            logger.warning("Could not extract resource ID from URL: " + downloadUrl);
            return new ArrayList<>();
        }

        return fetchVersions(resourceId);
    }
}
