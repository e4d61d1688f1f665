/*
 * Registers the dashboard page, server status, website account, API key and whitelist routes on
 * the shared HttpServerThread. Each handler takes an ApiRequest and returns a JSONObject started
 * from HttpServerThread.ok(), or throws ApiException to answer with an HTTP status and message.
 * The page, status and account routes pass false as the third argument of route, and the API key
 * and whitelist routes pass true. Work that touches Bukkit or plugin state is wrapped in
 * server.sync. The static found helper is also used by AdminRoutes and EconomyRoutes to turn a
 * false result into a 404.
 */
package fr.elrelia.api;

import fr.elrelia.FeatureAvailability;
import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.auth.ApiKey;
import fr.elrelia.auth.UserDatabase;

import org.bukkit.Bukkit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes du dashboard : page, statut, comptes du site (inscription, connexion, liaison), API keys, whitelist
 */
class AccountRoutes {

    private final HttpServerThread server;
    private final ElreLiaPlugin plugin;

    AccountRoutes(HttpServerThread server) {
        this.server = server;
        // The plugin is read once from the server, so every handler registered below uses this
        // same instance.
        this.plugin = server.plugin();
    }

    void register() {
        server.route("GET", "/", false, request -> server.dashboardPage());
        server.route("GET", "/api/status", false, request -> status());
        server.route("POST", "/api/auth/register", false, this::registerAccount);
        server.route("POST", "/api/auth/login", false, this::login);
        server.route("GET", "/api/auth/me", false, this::me);
        server.route("POST", "/api/auth/link", false, this::link);

        // Lists every key's metadata; the key string itself is not among the fields, and only the
        // creation response below returns it.
        server.route("GET", "/api/apikeys", true, request -> {
            JSONArray keys = new JSONArray();
            for (ApiKey key : server.apiKeyManager.getAllApiKeys()) {
                keys.put(new JSONObject().put("id", key.getId()).put("name", key.getName())
                    .put("createdBy", key.getCreatedBy()).put("createdAt", key.getCreatedAt())
                    .put("lastUsedAt", key.getLastUsedAt()).put("usageCount", key.getUsageCount())
                    .put("active", key.isActive()));
            }
            return HttpServerThread.ok().put("apiKeys", keys);
        });
        server.route("POST", "/api/apikeys", true, request -> {
            // The creator is request.username(), which for an API-key caller with no username
            // attribute falls back to that key's name.
            ApiKey key = server.apiKeyManager.createApiKey(request.required("name"), request.username());
            // 201 is put under "status" in the JSON body, next to the new key's id, name and key
            // value.
            return HttpServerThread.ok().put("status", 201).put("id", key.getId()).put("name", key.getName()).put("key", key.getKey());
        });
        // The manager's boolean result goes through found, so an unknown id gives 404 "API key not
        // found".
        server.route("PUT", "/api/apikeys/{id}", true, request ->
            found(server.apiKeyManager.updateApiKeyName(request.path("id"), request.required("name")), "API key"));
        server.route("POST", "/api/apikeys/{id}/revoke", true, request ->
            found(server.apiKeyManager.revokeApiKey(request.path("id")), "API key"));
        server.route("DELETE", "/api/apikeys/{id}", true, request ->
            found(server.apiKeyManager.deleteApiKey(request.path("id")), "API key"));

        server.route("GET", "/api/whitelist/{player}", true, request -> {
            String player = request.path("player");
            // The whitelist lookup runs through server.sync, and the player name comes straight
            // from the path, as is.
            return HttpServerThread.ok().put("player", player).put("whitelisted", server.sync(() -> plugin.isWhitelisted(player)));
        });
        server.route("POST", "/api/whitelist", true, request -> {
            String player = request.required("player");
            // If addToWhitelist returns false, found throws 404 "Player not found" before the
            // player and whitelisted fields are added.
            return found(server.sync(() -> plugin.addToWhitelist(player)), "Player").put("player", player).put("whitelisted", true);
        });
        server.route("DELETE", "/api/whitelist/{player}", true, request -> {
            String player = request.path("player");
            return found(server.sync(() -> plugin.removeFromWhitelist(player)), "Player").put("player", player).put("whitelisted", false);
        });
    }

    /**
     * Turns a manager's boolean into a response: false throws 404 with "<what> not found", for
     * example found(false, "Land") gives "Land not found", while true returns a fresh ok() object
     * that callers extend with put.
     */
    static JSONObject found(boolean done, String what) throws ApiException {
        if (!done) {
            throw new ApiException(404, what + " not found");
        }
        return HttpServerThread.ok();
    }

    /**
     * Gathers the three feature flags with their messages, the online count read through
     * server.sync, the max player count and the plugin version.
     */
    private JSONObject status() throws Exception {
        FeatureAvailability features = plugin.getFeatureAvailability();
        JSONObject availability = new JSONObject()
            .put("economy", features.isEconomyAvailable()).put("economyMessage", features.getEconomyMessage())
            .put("jobs", features.isJobsAvailable()).put("jobsMessage", features.getJobsMessage())
            .put("shops", features.isShopsAvailable()).put("shopsMessage", features.getShopsMessage());
        return HttpServerThread.ok()
            .put("online", (int) server.sync(() -> Bukkit.getOnlinePlayers().size()))
            .put("maxPlayers", plugin.getServer().getMaxPlayers())
            .put("version", plugin.getDescription().getVersion())
            .put("features", availability)
            .put("economySetupFailureReason", plugin.getEconomySetupFailureReason() == null
                ? JSONObject.NULL : plugin.getEconomySetupFailureReason());
    }

    private JSONObject registerAccount(ApiRequest request) throws Exception {
        String username = request.required("username");
        String password = request.required("password");
        // The name must be 3 to 32 letters, digits, underscores, dots or hyphens, and the
        // password, already trimmed by required, at least 6 characters. For example "ab" or a
        // 5-character password gives 400, while "steve_01" with "secret" passes.
        if (!username.matches("[A-Za-z0-9_.-]{3,32}") || password.length() < 6) {
            throw new ApiException(400, "Username: 3-32 letters, digits, _ . -; password: at least 6 characters");
        }
        UserDatabase.User user = server.userDatabase.createUser(username, password);
        // A null from createUser is reported as a taken name with 409.
        if (user == null) {
            throw new ApiException(409, "Username already taken");
        }
        return HttpServerThread.ok().put("status", 201).put("userId", user.id()).put("username", user.username());
    }

    private JSONObject login(ApiRequest request) throws Exception {
        // Login takes one of two forms: a non-empty token is compared with the server token, and
        // otherwise username and password are required. An empty or absent token falls through to
        // the password form.
        String token = request.body().optString("token", "");
        if (!token.isEmpty()) {
            if (!token.equals(server.token())) {
                throw new ApiException(401, "Invalid token");
            }
            // The admin JWT carries user id 0. me then skips the user lookup, and link refuses it,
            // because both need an id above 0.
            return HttpServerThread.ok().put("token", server.jwtManager.generateToken(0, "admin", true))
                .put("username", "admin").put("isAdmin", true);
        }
        UserDatabase.User user = server.userDatabase.authenticate(request.required("username"), request.required("password"));
        if (user == null) {
            throw new ApiException(401, "Invalid username or password");
        }
        return HttpServerThread.ok().put("token", server.jwtManager.generateToken(user.id(), user.username(), false))
            .put("username", user.username()).put("isAdmin", false)
            .put("minecraftName", user.minecraftName() == null ? JSONObject.NULL : user.minecraftName());
    }

    private JSONObject me(ApiRequest request) throws Exception {
        // Only a positive user id is looked up, so the token admin (0) and callers without a
        // userId attribute (-1) get minecraftName null.
        UserDatabase.User user = request.userId() > 0 ? server.userDatabase.getUser(request.userId()) : null;
        return HttpServerThread.ok().put("username", request.username()).put("userId", request.userId())
            .put("isAdmin", request.isAdmin())
            .put("minecraftName", user == null || user.minecraftName() == null ? JSONObject.NULL : user.minecraftName());
    }

    private JSONObject link(ApiRequest request) throws Exception {
        // Only website accounts can link, so the token admin (0) and callers without a user id
        // (-1) get 403.
        if (request.userId() <= 0) {
            throw new ApiException(403, "Only a website account can be linked");
        }
        // The code is upper-cased before both verifyCode and consumeCode, so "ab12" and "AB12" are
        // the same code.
        String code = request.required("code").toUpperCase();
        String playerName = server.playerCodeManager.verifyCode(code);
        if (playerName == null) {
            throw new ApiException(400, "Invalid or expired code");
        }
        server.userDatabase.linkMinecraftAccount(request.userId(), playerName);
        // The code is consumed only after the link call returns. If linkMinecraftAccount throws,
        // the code stays unconsumed and can be entered again.
        server.playerCodeManager.consumeCode(code);
        return HttpServerThread.ok().put("minecraftName", playerName);
    }
}
