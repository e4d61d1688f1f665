/*
 * Registers the admin dashboard routes, all with true as the third argument of route: feature
 * flags, restart scheduling, self-update, plugin downloads and loading, tips, lands, portals,
 * language, config reload, stats history, cache and telemetry. Handlers read managers from the
 * shared HttpServerThread and plugin, and wrap changes to game or config state in server.sync. The
 * tips(), lands() and portals() accessors turn a missing optional manager into an ApiException
 * through HttpServerThread.require. The helpers restartStatus, infos and download shape the
 * responses shared by several routes. A rejected request ends by throwing ApiException with the
 * status and message sent to the client.
 */
package fr.elrelia.api;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.cache.ShopAndEconomyCache;
import fr.elrelia.features.FeatureManager;
import fr.elrelia.land.Land;
import fr.elrelia.land.LandManager;
import fr.elrelia.plugins.InstalledPlugin;
import fr.elrelia.plugins.PluginDependencyManager;
import fr.elrelia.plugins.PluginLoader;
import fr.elrelia.portal.PortalDatabase;
import fr.elrelia.restart.RestartManager;
import fr.elrelia.telemetry.TelemetryManager;
import fr.elrelia.tips.Tip;
import fr.elrelia.tips.TipManager;
import fr.elrelia.update.GitHubUpdateChecker;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes (admin) du dashboard : fonctionnalités, redémarrage, mise à jour, plugins, astuces,
 * parcelles et portails, langue et rechargement, statistiques du serveur, cache et télémétrie
 */
class AdminRoutes {

    private final HttpServerThread server;
    private final ElreLiaPlugin plugin;

    AdminRoutes(HttpServerThread server) {
        this.server = server;
        this.plugin = server.plugin();
    }

    void register() {
        server.route("GET", "/api/features", true, request -> HttpServerThread.ok().put("features", server.featureManager.getAllFeaturesDetails()));
        // Every body key is checked before any change is made, so one bad entry rejects the whole
        // update and leaves nothing applied.
        server.route("PUT", "/api/features", true, request -> {
            Map<String, Boolean> updates = new HashMap<>();
            for (String key : request.body().keySet()) {
                // A key counts only if it is a known feature and its value is a JSON boolean. A
                // string "true" or the number 1 fails the instanceof pattern and gives 400.
                if (!server.featureManager.getAllFeatureStates().containsKey(key) || !(request.body().get(key) instanceof Boolean value)) {
                    throw new ApiException(400, "Unknown feature or value not true/false: " + key);
                }
                updates.put(key, value);
            }
            // The update and the config save run together in one server-thread task. The returned
            // null only satisfies the value-returning sync.
            server.sync(() -> {
                server.featureManager.updateFeatureStates(updates);
                server.featureManager.saveToConfig();
                return null;
            });
            return HttpServerThread.ok().put("features", server.featureManager.getAllFeaturesDetails())
                .put("message", "Saved to config.yml; the parts built at start follow at the next start");
        });

        server.route("GET", "/api/restart", true, request -> restartStatus(server.restartManager.getStatus()));
        server.route("POST", "/api/restart", true, request -> {
            // parseDuration returns null for text it cannot read, which becomes 400 with examples.
            // Otherwise the restart is scheduled in the name of the console sender.
            Duration delay = RestartManager.parseDuration(request.required("duration"));
            if (delay == null) {
                throw new ApiException(400, "Invalid duration (examples: 30s, 5m, 1h)");
            }
            RestartManager.ScheduleResult result = server.restartManager.scheduleRestart(delay, plugin.getServer().getConsoleSender());
            // A refused schedule, for example one that clashes with the manager's own rules, comes
            // back as 400 carrying the manager's message.
            if (!result.isSuccess()) {
                throw new ApiException(400, result.getMessage());
            }
            return restartStatus(result.getStatus()).put("message", result.getMessage());
        });
        server.route("DELETE", "/api/restart", true, request -> {
            // The cancel runs on the server thread, and the response always reports scheduled
            // false, whether or not a restart was pending.
            server.sync(() -> {
                server.restartManager.cancelScheduledRestart();
                return null;
            });
            return HttpServerThread.ok().put("scheduled", false);
        });

        server.route("GET", "/api/update", true, request -> {
            // latestVersion and pendingRestartVersion become JSON null when the manager has no
            // value for them.
            GitHubUpdateChecker.ReleaseInfo latest = server.updateManager.getLatestRelease();
            return HttpServerThread.ok().put("currentVersion", server.updateManager.getUpdateChecker().getCurrentVersion())
                .put("latestVersion", latest == null ? JSONObject.NULL : latest.getVersion())
                .put("updateAvailable", server.updateManager.isUpdateAvailable())
                .put("pendingRestartVersion", server.updateManager.getPendingRestartVersion() == null ? JSONObject.NULL
                    : server.updateManager.getPendingRestartVersion())
                .put("downloading", server.updateManager.isDownloading());
        });
        server.route("POST", "/api/update/install", true, request -> {
            String version = request.body().optString("version", "");
            // An empty or absent version means the latest known release; otherwise the release is
            // looked up by its tag.
            GitHubUpdateChecker.ReleaseInfo release = version.isEmpty() ? server.updateManager.getLatestRelease()
                : server.updateManager.getUpdateChecker().getReleaseByTag(version);
            if (release == null) {
                throw new ApiException(404, version.isEmpty() ? "No release known yet" : "No release " + version);
            }
            // The success and failure callbacks complete this future with true or false, so the
            // request thread can wait for the result.
            CompletableFuture<Boolean> installed = new CompletableFuture<>();
            server.updateManager.downloadAndInstallSpecificVersion(release, () -> installed.complete(true), () -> installed.complete(false));
            try {
                // The wait lasts at most 30 seconds. A false result gives 502, and a timeout is
                // caught below.
                if (!installed.get(30, TimeUnit.SECONDS)) {
                    throw new ApiException(502, "The update could not be installed (see the server log)");
                }
                return HttpServerThread.ok().put("pendingRestartVersion", release.getVersion())
                    .put("message", "Installed; a restart applies version " + release.getVersion());
            } catch (TimeoutException e) {
                // On timeout the request answers 202 "Download in progress" while the download
                // goes on, and its later completion of the future is not observed by this request.
                return HttpServerThread.ok().put("status", 202).put("message", "Download in progress");
            }
        });

        server.route("GET", "/api/plugins", true, request -> {
            PluginDependencyManager plugins = plugin.getPluginDependencyManager();
            JSONObject categories = new JSONObject();
            // Each category maps to its own array of plugin infos, built with the same infos
            // helper as the flat list.
            plugins.getPluginsByCategory().forEach((category, list) -> categories.put(category, infos(list)));
            JSONArray installed = new JSONArray();
            for (InstalledPlugin entry : plugin.getPluginRegistryService().getAllInstalledPlugins()) {
                installed.put(new JSONObject(entry.toMap()));
            }
            return HttpServerThread.ok().put("plugins", infos(plugins.getAllPluginsWithInfo())).put("categories", categories)
                .put("installed", installed);
        });
        server.route("GET", "/api/plugins/diagnostic", true, request ->
            HttpServerThread.ok().put("report", plugin.getPluginDependencyManager().getDiagnosticReport()));
        server.route("GET", "/api/plugins/downloads/{id}", true, request -> {
            // An unknown download id has no progress entry and gives 404.
            PluginDependencyManager.DownloadProgress progress = plugin.getPluginDependencyManager().getDownloadProgress(request.path("id"));
            if (progress == null) {
                throw new ApiException(404, "No such download");
            }
            return HttpServerThread.ok().put("download", new JSONObject(progress.toMap()));
        });
        server.route("DELETE", "/api/plugins/downloads/{id}", true, request -> {
            plugin.getPluginDependencyManager().clearDownload(request.path("id"));
            return HttpServerThread.ok();
        });
        server.route("GET", "/api/plugins/{name}/versions", true, request ->
            HttpServerThread.ok().put("versions", new JSONArray(plugin.getPluginDependencyManager().getPluginVersions(request.path("name")))));
        server.route("POST", "/api/plugins/{name}/download", true, request -> {
            JSONObject body = request.body();
            // autoLoad defaults to false and versionUrl to null. download decides between 202 and
            // 400 from the returned text.
            return download(() -> plugin.getPluginDependencyManager().downloadPlugin(request.path("name"),
                body.optBoolean("autoLoad", false), body.optString("versionUrl", null)));
        });
        server.route("POST", "/api/plugins/{name}/update", true, request -> download(() ->
            plugin.getPluginDependencyManager().updatePlugin(request.path("name"))));
        server.route("POST", "/api/plugins/{name}/load", true, request -> {
            // Loading runs on the server thread, and a failed LoadResult becomes 400 with the
            // loader's own message.
            PluginLoader.LoadResult result = server.sync(() -> plugin.getPluginDependencyManager().loadPlugin(request.path("name")));
            if (!result.isSuccess()) {
                throw new ApiException(400, result.getMessage());
            }
            return HttpServerThread.ok().put("message", result.getMessage()).put("plugin", result.getPlugin().getName());
        });

        // Each tips() call re-checks the manager, so a disabled tip feature throws before any
        // field is sent.
        server.route("GET", "/api/tips", true, request -> HttpServerThread.ok().put("tips", new JSONObject(tips().getAllTips()))
            .put("enabled", tips().isEnabled()).put("baseDelayMinutes", tips().getBaseDelayMinutes())
            .put("maxTipsPerSession", tips().getMaxTipsPerSession()));
        server.route("PUT", "/api/tips/settings", true, request -> {
            JSONObject body = request.body();
            // Each setting is optional and keeps its current value when absent. The delay is
            // raised to at least 1 minute and the session cap to at least 0, so 0 becomes 1 and -3
            // becomes 0.
            tips().setEnabled(body.optBoolean("enabled", tips().isEnabled()));
            tips().setBaseDelayMinutes(Math.max(1, body.optInt("baseDelayMinutes", tips().getBaseDelayMinutes())));
            tips().setMaxTipsPerSession(Math.max(0, body.optInt("maxTipsPerSession", tips().getMaxTipsPerSession())));
            return HttpServerThread.ok();
        });
        server.route("PUT", "/api/tips/{id}", true, request -> {
            // Searches the tips of every category for the id and gives 404 when none matches.
            Tip tip = tips().getAllTips().values().stream().flatMap(List::stream).filter(t -> t.getId().equals(request.path("id")))
                .findFirst().orElseThrow(() -> new ApiException(404, "No tip " + request.path("id")));
            JSONObject body = request.body();
            // Tips are replaced rather than edited: the new Tip keeps id, category and message
            // key, and takes priority, maxDisplays and delayBetweenShows from the body, falling
            // back to the old values.
            Tip updated = new Tip(tip.getId(), tip.getCategory(), tip.getMessageKey(), body.optInt("priority", tip.getPriority()),
                body.optInt("maxDisplays", tip.getMaxDisplays()), body.optInt("delayBetweenShows", tip.getDelayBetweenShows()));
            updated.setEnabled(body.optBoolean("enabled", tip.isEnabled()));
            tips().updateTip(tip.getId(), updated);
            return HttpServerThread.ok().put("tip", new JSONObject(updated));
        });
        server.route("GET", "/api/tips/player/{name}", true, request -> HttpServerThread.ok().put("stats", new JSONObject(
            HttpServerThread.require(server.sync(() -> tips().getPlayerTipStats(request.path("name"))), request.path("name") + " is not online"))));

        server.route("GET", "/api/lands", true, request -> {
            JSONArray lands = new JSONArray();
            // List.copyOf takes a snapshot on the server thread, so the JSON is built afterwards
            // from a list that server-side changes cannot alter during the loop.
            for (Land land : server.sync(() -> List.copyOf(lands().getAllLands()))) {
                lands.put(new JSONObject().put("id", land.getId()).put("world", land.getWorldName()).put("minX", land.getMinX())
                    .put("maxX", land.getMaxX()).put("minZ", land.getMinZ()).put("maxZ", land.getMaxZ()).put("baseY", land.getBaseY())
                    .put("size", land.getSizeString()).put("price", land.getPrice()).put("owned", land.isOwned())
                    .put("owner", land.isOwned() ? land.getOwnerName() : JSONObject.NULL));
            }
            return HttpServerThread.ok().put("lands", lands);
        });
        server.route("DELETE", "/api/lands/{id}", true, request -> {
            // The id must parse as an integer from 0 to Integer.MAX_VALUE, and a false from
            // deleteLand gives 404 "Land not found".
            int id = request.intPath("id", 0, Integer.MAX_VALUE);
            return AccountRoutes.found(server.sync(() -> lands().deleteLand(id)), "Land");
        });
        server.route("GET", "/api/portals", true, request -> {
            JSONObject portals = new JSONObject();
            // Map.copyOf snapshots the portals on the server thread. Each location is then written
            // as its world name and x, y, z coordinates.
            for (Map.Entry<String, Location> portal : server.sync(() -> Map.copyOf(portals().getAllPortals())).entrySet()) {
                Location at = portal.getValue();
                portals.put(portal.getKey(), new JSONObject().put("world", at.getWorld().getName()).put("x", at.getX())
                    .put("y", at.getY()).put("z", at.getZ()));
            }
            return HttpServerThread.ok().put("portals", portals);
        });
        server.route("DELETE", "/api/portals/{name}", true, request -> AccountRoutes.found(server.sync(() -> {
            // The existence check and the delete run in the same server-thread task, so nothing on
            // that thread can change the portal between them. A missing portal gives 404 "Portal
            // not found".
            boolean exists = portals().getPortalLocation(request.path("name")) != null;
            if (exists) {
                portals().deletePortal(request.path("name"));
            }
            return exists;
        }), "Portal"));

        server.route("GET", "/api/language", true, request -> HttpServerThread.ok().put("language", server.messageService.getCurrentLanguage()));
        server.route("PUT", "/api/language", true, request -> {
            // The value is lower-cased before the check, so "FR" is accepted and stored as "fr".
            String language = request.required("language").toLowerCase();
            if (!language.equals("en") && !language.equals("fr")) {
                throw new ApiException(400, "language must be en or fr");
            }
            // The service switches language, then the choice is written to language.plugin and the
            // config file is saved.
            server.sync(() -> {
                server.messageService.setLanguage(language);
                plugin.getConfig().set("language.plugin", language);
                plugin.saveConfig();
                return null;
            });
            return HttpServerThread.ok().put("language", language);
        });
        server.route("POST", "/api/config/reload", true, request -> {
            // The main config is re-read first, then the message, economy, HUD, auto-restart and
            // Discord webhook settings reload, all in one server-thread task.
            server.sync(() -> {
                plugin.reloadConfig();
                server.messageService.reload();
                plugin.getEconomyConfiguration().reloadConfig();
                plugin.getHudManager().reloadConfig();
                server.restartManager.reloadAutoRestartConfig();
                plugin.reloadDiscordWebhookConfiguration();
                return null;
            });
            // The response reports the language the message service holds after the reload.
            return HttpServerThread.ok().put("language", server.messageService.getCurrentLanguage());
        });

        server.route("GET", "/api/stats/history", true, request -> {
            JSONArray history = new JSONArray();
            plugin.getStatsHistoryManager().getHistory().forEach(stats -> history.put(new JSONObject(stats.toMap())));
            return HttpServerThread.ok().put("history", history);
        });
        server.route("GET", "/api/cache", true, request -> {
            ShopAndEconomyCache.CacheStatistics statistics = server.getCache().getStatistics();
            // Only the sizes of the three caches are reported, not their contents.
            return HttpServerThread.ok().put("marketPrices", statistics.marketPricesCacheSize)
                .put("shopItems", statistics.shopItemsCacheSize).put("marketStats", statistics.marketStatsCacheSize);
        });
        server.route("POST", "/api/cache/clear", true, request -> {
            server.getCache().clearAll();
            return HttpServerThread.ok();
        });
        server.route("GET", "/api/telemetry", true, request -> {
            TelemetryManager telemetry = plugin.getTelemetryManager();
            // A null telemetry manager is reported as enabled false, with no server id or queue
            // size.
            return telemetry == null ? HttpServerThread.ok().put("enabled", false)
                : HttpServerThread.ok().put("enabled", true).put("serverId", telemetry.getServerId()).put("queueSize", telemetry.getQueueSize());
        });
    }

    private static JSONObject restartStatus(RestartManager.RestartStatus status) {
        // A null status means no restart is planned. Otherwise the restart time and the remaining
        // milliseconds are added.
        return status == null ? HttpServerThread.ok().put("scheduled", false) : HttpServerThread.ok().put("scheduled", true)
            .put("restartAt", status.getRestartAtMillis()).put("remainingMillis", status.getRemainingMillis());
    }

    private static JSONArray infos(List<PluginDependencyManager.PluginInfo> list) {
        JSONArray infos = new JSONArray();
        // Each PluginInfo is converted through its toMap into one JSON object.
        list.forEach(info -> infos.put(new JSONObject(info.toMap())));
        return infos;
    }

    /**
     * downloadPlugin et updatePlugin rendent l'identifiant du téléchargement, ou le texte d'une erreur
     */
    private JSONObject download(Supplier<String> start) throws ApiException {
        // One returned string has two meanings, told apart by the progress lookup. A live download
        // id gives 202 with downloadId, and any other text becomes the 400 message. This relies on
        // an error text never matching a live download id.
        String result = start.get();
        if (plugin.getPluginDependencyManager().getDownloadProgress(result) == null) {
            throw new ApiException(400, result);
        }
        return HttpServerThread.ok().put("status", 202).put("downloadId", result);
    }

    private TipManager tips() throws ApiException {
        // A null tip manager makes require throw with a message naming the config flag to enable.
        return HttpServerThread.require(plugin.getTipManager(), "Tips are disabled (features.tips.enabled)");
    }

    private LandManager lands() throws ApiException {
        return HttpServerThread.require(plugin.getLandManager(), "Lands are disabled (features.lands.enabled)");
    }

    private PortalDatabase portals() throws ApiException {
        return HttpServerThread.require(plugin.portalDatabase, "Portals are disabled (features.portals.enabled)");
    }
}
