/*
 * Registers the game-facing dashboard endpoints on the shared HttpServerThread: leaderboard, jobs,
 * inventory snapshots, exploration maps and tiles, held maps and messages. register() only adds
 * routes; each lambda runs later on an HTTP worker thread once dispatch matches its path and
 * method. Handlers reach their service through a guard helper that raises 503 when the feature is
 * absent. They decide which player they may touch through ownPlayer, ownUuid or ownExplorer, and
 * run Bukkit player lookups and actions on the main thread with server.sync. They return a
 * JSONObject built from ok() or PNG bytes, and throw ApiException for client errors.
 */
package fr.elrelia.api;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.exploration.ExplorationTracker;
import fr.elrelia.exploration.MapItemRenderer;
import fr.elrelia.inventory.PlayerInventorySnapshotDatabase;
import fr.elrelia.jobs.JobsService;
import fr.elrelia.leaderboard.LeaderboardService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes du dashboard : classement, métiers, inventaires, exploration, cartes tenues et messages
 */
class GameRoutes {

    /**
     * Accepted values for the sort query parameter; sort() lower-cases the input before checking
     * membership, so entries here must stay lower case.
     */
    private static final Set<String> SORTS = Set.of("global", "balance", "playtime", "blocks", "jobs", "kills", "deaths", "distance", "crafts");

    private final HttpServerThread server;
    private final ElreLiaPlugin plugin;

    /**
     * Called from the HttpServerThread constructor after its plugin field is assigned, so plugin()
     * already returns that value here.
     */
    GameRoutes(HttpServerThread server) {
        this.server = server;
        this.plugin = server.plugin();
    }

    /**
     * Routes are matched in registration order and the first path plus method match wins, so a
     * literal segment such as refresh only beats {player} for the method registered with it.
     */
    void register() {
        server.route("GET", "/api/leaderboard", false, request -> {
            // leaderboard() is evaluated first, so a disabled leaderboard answers 503 even when
            // sort is also invalid; sort() then rejects unknown sorts with 400, and limit is read
            // by intQuery with 10, 1 and 100.
            LeaderboardService.LeaderboardData data = leaderboard().getTopPlayers(sort(request), request.intQuery("limit", 10, 1, 100));
            JSONArray players = new JSONArray();
            data.players.forEach(stats -> players.put(new JSONObject(stats.toMap())));
            return HttpServerThread.ok().put("sortBy", data.sortBy).put("timestamp", data.timestamp).put("players", players);
        });
        server.route("GET", "/api/leaderboard/{player}", false, request -> {
            // GET /api/leaderboard/refresh also lands here, since that path fits {player}; an
            // empty result becomes 404.
            LeaderboardService.PlayerRankedStats ranked = leaderboard().getPlayerStats(request.path("player"), sort(request))
                .orElseThrow(() -> new ApiException(404, "No statistics for " + request.path("player")));
            return HttpServerThread.ok().put("rank", ranked.rank).put("stats", new JSONObject(ranked.stats.toMap()));
        });
        // Admin-only (third argument true): dispatch answers 403 before this lambda runs unless
        // the exchange carries isAdmin.
        server.route("POST", "/api/leaderboard/refresh", true, request -> {
            leaderboard().invalidateCache();
            return HttpServerThread.ok().put("message", "Statistics are rebuilt within 30 seconds");
        });

        server.route("GET", "/api/jobs", false, request -> HttpServerThread.ok().put("jobs", new JSONArray(jobs().listJobs())));
        server.route("GET", "/api/jobs/{name}", false, request -> HttpServerThread.ok().put("job", new JSONObject(
            jobs().getJobDetails(request.path("name")).orElseThrow(() -> new ApiException(404, "No job " + request.path("name"))))));
        // Jobs availability is checked first, then uuid() turns a malformed segment into 400; an
        // empty snapshot becomes 404.
        server.route("GET", "/api/jobs/player/{uuid}", false, request -> HttpServerThread.ok().put("player", new JSONObject(
            jobs().getPlayerSnapshot(uuid(request.path("uuid"))).orElseThrow(() -> new ApiException(404, "Unknown player")))));
        server.route("POST", "/api/jobs/{name}/join", false, request -> {
            // The player comes from the JSON body's player field: admins must name one, website
            // users act only on their linked account, and the name is then resolved to a UUID on
            // the main thread.
            UUID player = ownUuid(request);
            // joinJob reports refusal as false rather than an exception, so each refusal maps to
            // the same 400.
            if (!jobs().joinJob(player, request.path("name"))) {
                throw new ApiException(400, "Cannot join " + request.path("name") + " (unknown job, already in it or unknown player)");
            }
            return HttpServerThread.ok();
        });
        server.route("POST", "/api/jobs/{name}/leave", false, request -> {
            UUID player = ownUuid(request);
            if (!jobs().leaveJob(player, request.path("name"))) {
                throw new ApiException(400, "Cannot leave " + request.path("name") + " (not in this job)");
            }
            return HttpServerThread.ok();
        });

        server.route("GET", "/api/inventory/{player}", false, request -> {
            // An admin gets the path name back unchanged, a user gets the stored linked name, so
            // the snapshot is looked up under the account's own spelling.
            PlayerInventorySnapshotDatabase.PlayerInventorySnapshot snapshot = server.inventorySnapshotDatabase
                .loadSnapshot(server.ownPlayer(request, request.path("player")));
            if (snapshot == null) {
                throw new ApiException(404, "No inventory snapshot for " + request.path("player"));
            }
            JSONObject items = new JSONObject();
            snapshot.getInventory().forEach((material, quantity) -> items.put(material.name(), quantity));
            return HttpServerThread.ok().put("player", snapshot.getPlayerName()).put("lastUpdated", snapshot.getLastUpdated())
                .put("items", items);
        });

        // ownExplorer validates the path UUID and, for non-admins, requires it to be their own; it
        // runs after exploration(), so a disabled feature answers 503 first.
        server.route("GET", "/api/exploration/{uuid}/worlds", false, request ->
            HttpServerThread.ok().put("worlds", new JSONArray(exploration().getExploredWorlds(ownExplorer(request)))));
        server.route("GET", "/api/exploration/{uuid}/{world}/stats", false, request -> {
            ExplorationTracker.ExplorationStats stats = exploration().getStats(ownExplorer(request), request.path("world"));
            return HttpServerThread.ok().put("chunksExplored", stats.chunksExplored).put("minX", stats.minX).put("maxX", stats.maxX)
                .put("minZ", stats.minZ).put("maxZ", stats.maxZ).put("width", stats.width).put("height", stats.height);
        });
        // size is read by intQuery with 512, 16 and 2048, zoom with 4, 1 and 64; the BufferedImage
        // is encoded by png(), and respond() sends byte[] results as image/png.
        server.route("GET", "/api/exploration/{uuid}/{world}/map.png", false, request -> png(exploration().generateMapImage(
            ownExplorer(request), request.path("world"), request.intQuery("size", 512, 16, 2048), request.intQuery("zoom", 4, 1, 64))));
        // The template turns {z}.png into a group followed by an escaped dot, so
        // .../tile/3/-5/12.png yields zoom 3, x -5 and z 12; the tile generator's return value
        // goes straight to respond().
        server.route("GET", "/api/exploration/{uuid}/{world}/tile/{zoom}/{x}/{z}.png", false, request -> exploration().generateMapTile(
            ownExplorer(request), request.path("world"), request.intPath("x", Integer.MIN_VALUE, Integer.MAX_VALUE),
            request.intPath("z", Integer.MIN_VALUE, Integer.MAX_VALUE), request.intPath("zoom", 0, 8)));
        server.route("GET", "/api/exploration/{uuid}/{world}/chunks", false, request ->
            HttpServerThread.ok().put("chunks", new JSONArray(exploration().getExploredChunks(ownExplorer(request), request.path("world")))));
        // Admin-only; the world name must match a loaded Bukkit world, otherwise require() answers
        // 503.
        server.route("POST", "/api/exploration/terrain/{world}/{tx}/{tz}", true, request -> {
            World world = HttpServerThread.require(Bukkit.getWorld(request.path("world")), "No world " + request.path("world"));
            exploration().renderTerrainTileForce(world, request.intPath("tx", Integer.MIN_VALUE, Integer.MAX_VALUE),
                request.intPath("tz", Integer.MIN_VALUE, Integer.MAX_VALUE));
            // respond() moves this status key into the HTTP status and strips it from the body, so
            // the client gets 202 with {"success":true}.
            return HttpServerThread.ok().put("status", 202);
        });

        server.route("GET", "/api/maps/{player}", false, request -> {
            JSONArray maps = new JSONArray();
            for (MapStorageService.MapData map : server.mapStorageService.getPlayerMaps(server.ownPlayer(request, request.path("player")))) {
                maps.put(new JSONObject().put("mapId", map.mapId).put("slot", map.slot).put("location", map.location)
                    .put("centerX", map.centerX).put("centerZ", map.centerZ).put("scale", map.scale));
            }
            return HttpServerThread.ok().put("maps", maps);
        });
        // {mapId}.png captures the number before the dot, so 7.png gives mapId 7; intPath receives
        // 0 and Integer.MAX_VALUE, and a null image becomes 404.
        server.route("GET", "/api/maps/{player}/{mapId}.png", false, request -> {
            byte[] image = server.mapStorageService.getMapImage(server.ownPlayer(request, request.path("player")),
                request.intPath("mapId", 0, Integer.MAX_VALUE));
            if (image == null) {
                throw new ApiException(404, "No image for this map");
            }
            return image;
        });
        server.route("POST", "/api/maps/{player}/scan", false, request -> {
            String name = server.ownPlayer(request, request.path("player"));
            // The online check, scan and count all run in one main-thread task; an ApiException
            // thrown inside is unwrapped by sync() and reaches dispatch as a 409.
            int count = server.sync(() -> {
                Player player = Bukkit.getPlayerExact(name);
                if (player == null) {
                    throw new ApiException(409, name + " must be online to scan the maps held");
                }
                server.mapStorageService.scanAndSavePlayerMaps(player, new MapItemRenderer(plugin));
                // The returned count is what getPlayerMaps reports for this name after the scan.
                return server.mapStorageService.getPlayerMaps(name).size();
            });
            return HttpServerThread.ok().put("maps", count);
        });
        server.route("DELETE", "/api/maps/{player}/{mapId}", false, request -> {
            // Success is reported unless removeMap throws; its outcome is not otherwise inspected.
            server.mapStorageService.removeMap(server.ownPlayer(request, request.path("player")), request.intPath("mapId", 0, Integer.MAX_VALUE));
            return HttpServerThread.ok();
        });

        // limit is read with 50, 1 and 500, offset with 0, 0 and Integer.MAX_VALUE; both go
        // straight to the message manager.
        server.route("GET", "/api/messages", false, request -> HttpServerThread.ok().put("messages", new JSONArray(
            server.messageManager.getMessages(request.intQuery("limit", 50, 1, 500), request.intQuery("offset", 0, 0, Integer.MAX_VALUE)))));
        server.route("POST", "/api/messages/broadcast", true, request -> {
            // The message is read from the request before the main-thread task is scheduled.
            String message = request.required("message");
            server.sync(() -> {
                server.messageManager.broadcastMessage(message);
                // A Callable must return a value, so the broadcast task returns null.
                return null;
            });
            return HttpServerThread.ok();
        });
    }

    /**
     * A null leaderboardService means the feature is off; require() turns that into 503 with the
     * given reason.
     */
    private LeaderboardService leaderboard() throws ApiException {
        return HttpServerThread.require(server.leaderboardService, "The leaderboard is disabled (features.leaderboard.enabled)");
    }

    /**
     * A missing sort means global; toLowerCase makes matching case-insensitive, so ?sort=Kills
     * becomes kills while ?sort=money fails with 400.
     */
    private static String sort(ApiRequest request) throws ApiException {
        String sort = request.query("sort") == null ? "global" : request.query("sort").toLowerCase();
        if (!SORTS.contains(sort)) {
            throw new ApiException(400, "sort must be one of " + SORTS);
        }
        return sort;
    }

    /**
     * Unlike leaderboard() and exploration(), this also rejects a present service whose
     * isAvailable() is false; both cases answer 503.
     */
    private JobsService jobs() throws ApiException {
        if (server.jobsService == null || !server.jobsService.isAvailable()) {
            throw new ApiException(503, "Jobs are not available (Jobs Reborn not installed or features.jobs.enabled off)");
        }
        return server.jobsService;
    }

    private ExplorationTracker exploration() throws ApiException {
        return HttpServerThread.require(plugin.getExplorationTracker(), "Exploration maps are disabled (features.maps.enabled)");
    }

    /**
     * UUID.fromString signals malformed text with IllegalArgumentException, mapped here to 400
     * naming the text.
     */
    private static UUID uuid(String text) throws ApiException {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, "Invalid UUID: " + text);
        }
    }

    /**
     * optString with a null default leaves the name null when the body lacks player, which
     * ownPlayer rejects with 400 for admins and ignores for linked users.
     */
    private UUID ownUuid(ApiRequest request) throws Exception {
        String player = server.ownPlayer(request, request.body().optString("player", null));
        return server.sync(() -> Bukkit.getOfflinePlayer(player).getUniqueId());
    }

    /**
     * Le joueur de l'UUID du chemin ; un utilisateur du site n'a accès qu'au sien
     */
    private UUID ownExplorer(ApiRequest request) throws Exception {
        // The UUID is parsed first, so a malformed one is 400 even for admins.
        UUID requested = uuid(request.path("uuid"));
        if (!request.isAdmin()) {
            // Passing null makes ownPlayer return the linked name without a name check, or 403 if
            // no account is linked.
            String own = server.ownPlayer(request, null);
            // The linked name is resolved to a UUID on the main thread and compared with the path
            // UUID, so a user asking for another player's data gets 403.
            if (!requested.equals(server.sync(() -> Bukkit.getOfflinePlayer(own).getUniqueId()))) {
                throw new ApiException(403, "You can only access your own player");
            }
        }
        return requested;
    }

    /**
     * The image is encoded fully in memory; the caller returns these bytes, which respond() sends
     * as image/png.
     */
    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
