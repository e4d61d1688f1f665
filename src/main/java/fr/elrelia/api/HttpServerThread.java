/*
 * Runs the dashboard's HTTP API on its own daemon thread with the JDK HttpServer. The constructor
 * collects the services and has the four route classes fill the endpoint list through route().
 * run() then binds the port, attaches the CORS and authentication filters, and signals readiness
 * through a latch that awaitStartup() waits on. Every context hands exchanges to dispatch(), which
 * matches paths against the endpoints in order, enforces the admin flag, builds an ApiRequest and
 * turns the route's result or exception into a response. Handlers reach the Bukkit main thread
 * through sync(), and stopServer() stops the server and pool and releases run().
 */
package fr.elrelia.api;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.elrelia.ElreLiaPlugin;
import fr.elrelia.auth.ApiKeyManager;
import fr.elrelia.auth.AuthenticationFilter;
import fr.elrelia.auth.JWTManager;
import fr.elrelia.auth.PlayerCodeManager;
import fr.elrelia.auth.UserDatabase;
import fr.elrelia.cache.ShopAndEconomyCache;
import fr.elrelia.economy.DynamicPricing;
import fr.elrelia.economy.MarketDatabase;
import fr.elrelia.features.FeatureManager;
import fr.elrelia.i18n.MessageService;
import fr.elrelia.inventory.PlayerInventorySnapshotDatabase;
import fr.elrelia.jobs.JobsService;
import fr.elrelia.leaderboard.LeaderboardService;
import fr.elrelia.restart.RestartManager;
import fr.elrelia.shop.ShopResourcesManager;
import fr.elrelia.shop.WeeklyShopManager;
import fr.elrelia.update.UpdateManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.json.JSONObject;

/**
 * Serveur HTTP de l'API du dashboard (com.sun.net.httpserver) sur le port configuré.
 * Les routes publiques (page, statut, inscription, connexion) ne demandent rien ; les autres
 * passent par AuthenticationFilter (API key ou JWT), les routes (admin) demandent isAdmin.
 */
public class HttpServerThread extends Thread {

    /**
     * Le traitement d'une route : un JSONObject (réponse JSON), un byte[] (image PNG) ou une String (page HTML)
     */
    public interface Route {
        /**
         * Exceptions thrown here reach dispatch(): an ApiException becomes its own status,
         * anything else is logged and answered with 500.
         */
        Object handle(ApiRequest request) throws Exception;
    }

    /**
     * pattern is the compiled template and names lists its parameters in order, so names.get(i)
     * labels capture group i + 1.
     */
    private record Endpoint(String method, Pattern pattern, List<String> names, boolean admin, Route route) {
    }

    private final ElreLiaPlugin plugin;
    private final int port;
    private final String token;
    final UserDatabase userDatabase;
    final JWTManager jwtManager;
    final ApiKeyManager apiKeyManager;
    final PlayerCodeManager playerCodeManager;
    final MarketDatabase marketDatabase;
    final DynamicPricing dynamicPricing;
    final WeeklyShopManager weeklyShopManager;
    final Economy economy;
    final JobsService jobsService;
    final LeaderboardService leaderboardService;
    final ShopResourcesManager shopResourcesManager;
    final UpdateManager updateManager;
    final RestartManager restartManager;
    final FeatureManager featureManager;
    final PlayerInventorySnapshotDatabase inventorySnapshotDatabase;
    final MessageService messageService;
    /**
     * Built here rather than injected, so each server instance has its own MessageManager.
     */
    final MessageManager messageManager = new MessageManager();
    final MapStorageService mapStorageService;
    private final ShopAndEconomyCache cache;
    /**
     * Filled by route() as the route classes register and scanned in order by dispatch(), so
     * earlier registrations win.
     */
    private final List<Endpoint> endpoints = new ArrayList<>();
    /**
     * started opens once run() either listens or fails; stopped holds run() until stopServer()
     * opens it.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * volatile because run() writes these on the HTTP thread while awaitStartup() and stopServer()
     * read them from other threads.
     */
    private volatile Exception startupException;
    private volatile HttpServer server;
    private ExecutorService executor;

    public HttpServerThread(ElreLiaPlugin plugin, int port, String token, UserDatabase userDatabase,
                            JWTManager jwtManager, ApiKeyManager apiKeyManager, PlayerCodeManager playerCodeManager,
                            MarketDatabase marketDatabase, DynamicPricing dynamicPricing,
                            WeeklyShopManager weeklyShopManager, Economy economy, JobsService jobsService,
                            LeaderboardService leaderboardService, ShopResourcesManager shopResourcesManager,
                            UpdateManager updateManager, RestartManager restartManager, FeatureManager featureManager,
                            PlayerInventorySnapshotDatabase inventorySnapshotDatabase, MessageService messageService) {
        // As a daemon, this thread does not keep the JVM alive while it waits on stopped.
        super("ElreLia-HTTP");
        setDaemon(true);
        this.plugin = plugin;
        this.port = port;
        this.token = token;
        this.userDatabase = userDatabase;
        this.jwtManager = jwtManager;
        this.apiKeyManager = apiKeyManager;
        this.playerCodeManager = playerCodeManager;
        this.marketDatabase = marketDatabase;
        this.dynamicPricing = dynamicPricing;
        this.weeklyShopManager = weeklyShopManager;
        this.economy = economy;
        this.jobsService = jobsService;
        this.leaderboardService = leaderboardService;
        this.shopResourcesManager = shopResourcesManager;
        this.updateManager = updateManager;
        this.restartManager = restartManager;
        this.featureManager = featureManager;
        this.inventorySnapshotDatabase = inventorySnapshotDatabase;
        this.messageService = messageService;
        this.mapStorageService = new MapStorageService(plugin);
        this.cache = new ShopAndEconomyCache(plugin, dynamicPricing);
        // Field initializers such as endpoints run before this body, so the route classes can
        // register here; their order sets match priority across classes.
        new AccountRoutes(this).register();
        new EconomyRoutes(this).register();
        new GameRoutes(this).register();
        new AdminRoutes(this).register();
    }

    ElreLiaPlugin plugin() {
        return plugin;
    }

    String token() {
        return token;
    }

    public ShopAndEconomyCache getCache() {
        return cache;
    }

    /**
     * Déclare une route ; le modèle peut contenir des paramètres {nom}
     */
    void route(String method, String template, boolean admin, Route route) {
        List<String> names = new ArrayList<>();
        // Parameter names are collected in template order, e.g. /api/maps/{player}/{mapId}.png
        // gives [player, mapId].
        Matcher matcher = Pattern.compile("\\{(\\w+)}").matcher(template);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        // Each {name} becomes one non-slash segment group before dots are escaped, and the groups
        // contain no dot; that template compiles to ^/api/maps/([^/]+)/([^/]+)\.png$, where 42.png
        // captures 42 after backtracking.
        Pattern pattern = Pattern.compile("^" + template.replaceAll("\\{\\w+}", "([^/]+)").replace(".", "\\.") + "$");
        endpoints.add(new Endpoint(method, pattern, names, admin, route));
    }

    @Override
    public void run() {
        try {
            // Backlog 0 leaves the system default; requests run on a fixed pool of eight threads,
            // so at most eight handlers run at once, including those blocked in sync().
            server = HttpServer.create(new InetSocketAddress(port), 0);
            executor = Executors.newFixedThreadPool(8);
            server.setExecutor(executor);
            Filter cors = new CorsFilter();
            // The JDK picks the context with the longest matching path prefix, so these paths skip
            // the authentication filter added to /api/, while / catches anything outside /api/.
            for (String publicPath : List.of("/", "/api/status", "/api/auth/register", "/api/auth/login")) {
                server.createContext(publicPath, this::dispatch).getFilters().add(cors);
            }
            HttpContext api = server.createContext("/api/", this::dispatch);
            // CORS is added before authentication so OPTIONS preflights are answered in CorsFilter
            // and never reach the auth check.
            api.getFilters().add(cors);
            api.getFilters().add(new AuthenticationFilter(plugin, apiKeyManager, jwtManager));
            server.start();
        } catch (Exception e) {
            // The exception is stored before the latch opens, so a woken awaitStartup() already
            // sees it; the thread then ends.
            startupException = e;
            started.countDown();
            return;
        }
        started.countDown();
        try {
            // Keeps the thread alive until stopServer() opens stopped; an interrupt also ends it,
            // with the flag restored.
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return true once the server listens; false if it failed or the time ran out
     */
    public boolean awaitStartup(long timeoutMillis) throws InterruptedException {
        // All three must hold: the latch opened in time, no failure was stored, and a server
        // object was assigned.
        return started.await(timeoutMillis, TimeUnit.MILLISECONDS) && startupException == null && server != null;
    }

    public Exception getStartupException() {
        return startupException;
    }

    /**
     * Arrête le serveur HTTP et libère le port
     */
    public void stopServer() {
        // Each step copes with a server that never started: null fields are skipped and the latch
        // is still released.
        if (server != null) {
            // A delay of 0 closes the listener without waiting for exchanges in progress to
            // finish.
            server.stop(0);
        }
        if (executor != null) {
            // shutdownNow interrupts the pool threads, which can cut short handlers waiting in
            // sync().
            executor.shutdownNow();
        }
        stopped.countDown();
    }

    /**
     * Exécute une action sur le thread principal du serveur et attend son résultat
     */
    <T> T sync(Callable<T> action) throws Exception {
        try {
            // callSyncMethod queues the action for the main thread and get() waits up to 10
            // seconds; a timeout surfaces as TimeoutException and so as a 500 in dispatch().
            // Called from the main thread itself, this would wait out the timeout, since the task
            // can only run there.
            return plugin.getServer().getScheduler().callSyncMethod(plugin, action).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // An Exception thrown by the action is rethrown as is, so an ApiException keeps its
            // status; a non-Exception cause such as an Error stays wrapped in the
            // ExecutionException.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /**
     * Le joueur concerné : un admin peut nommer n'importe quel joueur, un utilisateur n'a que son compte lié
     */
    String ownPlayer(ApiRequest request, String requested) throws Exception {
        // Admins may name any player but must name one: a null or blank name is 400, and a given
        // name is returned unchanged.
        if (request.isAdmin()) {
            if (requested == null || requested.isBlank()) {
                throw new ApiException(400, "Missing parameter: player");
            }
            return requested;
        }
        // Non-admins are identified by the request's userId; an unknown user or one without a
        // linked name gets 403.
        UserDatabase.User user = userDatabase.getUser(request.userId());
        if (user == null || user.minecraftName() == null) {
            throw new ApiException(403, "No Minecraft account is linked to this website account");
        }
        // A null or blank request means the caller's own player; any other name must equal the
        // linked one ignoring case. The stored spelling is returned, e.g. steve for a user linked
        // as Steve yields Steve.
        if (requested != null && !requested.isBlank() && !requested.equalsIgnoreCase(user.minecraftName())) {
            throw new ApiException(403, "You can only access your own player");
        }
        return user.minecraftName();
    }

    /**
     * Refuse la route (503) quand la partie dont elle dépend est absente
     */
    static <T> T require(T part, String reason) throws ApiException {
        if (part == null) {
            throw new ApiException(503, reason);
        }
        return part;
    }

    static JSONObject ok() {
        // Handlers chain their own keys onto this; respond() adds success to JSON bodies that lack
        // it.
        return new JSONObject().put("success", true);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // pathFound separates a known path with the wrong method (405) from an unknown path
            // (404).
            boolean pathFound = false;
            for (Endpoint endpoint : endpoints) {
                Matcher matcher = endpoint.pattern().matcher(path);
                if (!matcher.matches()) {
                    continue;
                }
                pathFound = true;
                if (!endpoint.method().equals(exchange.getRequestMethod())) {
                    continue;
                }
                // The admin check runs only after path and method match and reads the isAdmin
                // exchange attribute; only Boolean.TRUE passes, so a missing attribute counts as
                // non-admin.
                if (endpoint.admin() && !Boolean.TRUE.equals(exchange.getAttribute("isAdmin"))) {
                    throw new ApiException(403, "Administrator access required");
                }
                Map<String, String> params = new HashMap<>();
                for (int i = 0; i < endpoint.names().size(); i++) {
                    // Groups are numbered from 1, so name i takes group i + 1; each value passes
                    // through ApiRequest.decode.
                    params.put(endpoint.names().get(i), ApiRequest.decode(matcher.group(i + 1)));
                }
                // The first endpoint matching both path and method handles the request and
                // dispatch stops; later matches are never tried.
                respond(exchange, endpoint.route().handle(new ApiRequest(exchange, params)));
                return;
            }
            throw pathFound ? new ApiException(405, "Method not allowed") : new ApiException(404, "Not found: " + path);
        } catch (ApiException e) {
            // An ApiException keeps its status and message in a body with success false and an
            // error key.
            sendJson(exchange, e.getStatus(), new JSONObject().put("success", false).put("error", e.getMessage()));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "API error on " + exchange.getRequestURI(), e);
            // org.json drops keys put with null, so String.valueOf keeps error present even when
            // the message is null (it then reads null).
            sendJson(exchange, 500, new JSONObject().put("success", false).put("error", String.valueOf(e.getMessage())));
        } finally {
            // The exchange is closed on every path, including after a response was already sent.
            exchange.close();
        }
    }

    private void respond(HttpExchange exchange, Object result) throws IOException {
        // Route results are told apart by type: a byte[] is always sent as PNG and a String as
        // HTML. Anything else is cast to JSONObject, so another type fails with ClassCastException
        // and a 500.
        if (result instanceof byte[] image) {
            send(exchange, 200, "image/png", image);
        } else if (result instanceof String html) {
            send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            JSONObject json = (JSONObject) result;
            // A status key lets a handler pick the HTTP code and is removed so it never appears in
            // the body; a body without one is sent as 200.
            int status = json.optInt("status", 200);
            json.remove("status");
            if (!json.has("success")) {
                json.put("success", true);
            }
            sendJson(exchange, status, json);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The exact length is sent up front; for an empty body that is 0, which HttpExchange
        // treats as a chunked response with no data.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * La page du dashboard (web/index.html du plugin)
     */
    String dashboardPage() throws IOException {
        // A missing resource becomes an IOException, which dispatch answers with 500.
        try (InputStream in = plugin.getResource("web/index.html")) {
            if (in == null) {
                throw new IOException("web/index.html missing from the plugin jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * CORS : le site (website.url) appelle l'API depuis une autre origine ; OPTIONS répond sans authentification
     */
    private static class CorsFilter extends Filter {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            // These headers are set before the chain runs, so they accompany every response from
            // these contexts, error responses included.
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
            exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Authorization, Content-Type");
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                // A preflight gets 204 with no body (-1) and the exchange is closed here, so no
                // later filter or dispatch sees it.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            chain.doFilter(exchange);
        }

        @Override
        public String description() {
            return "CORS headers and preflight";
        }
    }
}
