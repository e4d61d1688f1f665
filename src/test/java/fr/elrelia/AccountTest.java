/*
 * End-to-end tests of the account and access routes against one TestServer, started before all
 * tests and closed after them, so joined players, users and keys carry over from one test to the
 * next. Each test drives the server through run() commands and api() HTTP calls, then checks
 * status codes and JSON fields. They cover linking a game account to a web user, password
 * registration and login, requests without credentials, the API key lifecycle and admin-only
 * whitelist changes.
 */
package fr.elrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 11, 23, 24: /register and account link, logins, API keys, whitelist over HTTP. */
class AccountTest {

    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void registerCodeLinksTheWebsiteAccount() throws Exception {
        server.run("join Alice");
        // The JWT used below belongs to the web user that linkedUser links to the player who just
        // joined.
        String jwt = server.linkedUser("alice", "Alice");
        JSONObject me = server.api("GET", "/api/auth/me", jwt, null).json();
        assertEquals("Alice", me.getString("minecraftName"));
        assertFalse(me.getBoolean("isAdmin"));
        // a code is used once
        assertEquals(400, server.api("POST", "/api/auth/link", jwt, "{\"code\":\"ZZZZ\"}").status());
    }

    @Test
    void loginsAndPublicRoutes() throws Exception {
        // Both a bad token and an unknown username and password give 401 Unauthorized.
        assertEquals(401, server.api("POST", "/api/auth/login", null, "{\"token\":\"wrong\"}").status());
        assertEquals(401, server.api("POST", "/api/auth/login", null, "{\"username\":\"nobody\",\"password\":\"x\"}").status());
        String carl = "{\"username\":\"carl\",\"password\":\"secret1\"}";
        assertEquals(201, server.api("POST", "/api/auth/register", null, carl).status());
        // Registering the same username a second time gives 409 Conflict.
        assertEquals(409, server.api("POST", "/api/auth/register", null, carl).status());
        assertEquals(401, server.api("GET", "/api/auth/me", null, null).status());
        // A preflight OPTIONS request gets 204 without any credentials.
        assertEquals(204, server.api("OPTIONS", "/api/apikeys", null, null).status());
        TestServer.Response page = server.api("GET", "/", null, null);
        // The root path serves an HTML page that refers to the login route, and no credentials are
        // needed for it.
        assertTrue(page.contentType().startsWith("text/html") && page.body().contains("/api/auth/login"));
    }

    @Test
    void apiKeysAreAdminCredentials() throws Exception {
        JSONObject created = server.api("POST", "/api/apikeys", server.admin(), "{\"name\":\"ci\"}").json();
        // API keys use the "ApiKey " scheme instead of Bearer. The key works for listing and
        // renaming, and after an admin revokes it the same header gets 401.
        String key = "ApiKey " + created.getString("key");
        assertTrue(created.getString("key").startsWith("csm_"));
        assertEquals(200, server.api("GET", "/api/apikeys", key, null).status());
        assertEquals(200, server.api("PUT", "/api/apikeys/" + created.getString("id"), key, "{\"name\":\"renamed\"}").status());
        assertEquals(200, server.api("POST", "/api/apikeys/" + created.getString("id") + "/revoke", server.admin(), null).status());
        assertEquals(401, server.api("GET", "/api/apikeys", key, null).status());
        assertEquals(404, server.api("DELETE", "/api/apikeys/unknown", server.admin(), null).status());
    }

    @Test
    void whitelistManagementIsForAdmins() throws Exception {
        server.run("join Bob");
        String user = server.linkedUser("bob", "Bob");
        // A linked user who is not an admin is refused with 403.
        assertEquals(403, server.api("POST", "/api/whitelist", user, "{\"player\":\"Bob\"}").status());
        // mark() records the current log position, so waitFor only matches the whitelist message
        // sent after this point.
        int mark = server.mark();
        assertEquals(200, server.api("POST", "/api/whitelist", server.admin(), "{\"player\":\"Bob\"}").status());
        server.waitFor(mark, "\\[to Bob\\] .*added to the server's whitelist");
        assertTrue(server.api("GET", "/api/whitelist/Bob", server.admin(), null).json().getBoolean("whitelisted"));
        // A body without a player name is rejected with 400.
        assertEquals(400, server.api("POST", "/api/whitelist", server.admin(), "{}").status());
        server.api("DELETE", "/api/whitelist/Bob", server.admin(), null);
        assertFalse(server.api("GET", "/api/whitelist/Bob", server.admin(), null).json().getBoolean("whitelisted"));
    }
}
