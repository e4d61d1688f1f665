package fr.elrelia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.json.JSONObject;

import standin.StandInServer;

/**
 * Test helper: the stand-in server with the freshly compiled plugin in plugins/, driven as a user
 * drives it (console verbs, dashboard API on 127.0.0.1). Everything printed is kept.
 */
public final class TestServer implements AutoCloseable {

    /**
     * Built once per JVM and shared by every server started after that.
     */
    private static Path pluginJar;

    public final Path folder;
    public final int port;
    private final StandInServer standIn;
    /**
     * Server threads print into this list while the test thread reads it.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final HttpClient http = HttpClient.newHttpClient();
    private String adminJwt;

    private TestServer(Path folder, Map<String, Object> config, String... without) throws Exception {
        this.folder = folder;
        Path dataFolder = folder.resolve("plugins/ElreLia");
        // An existing config.yml means a restart: the jar and the configuration are kept, and the
        // port is read back from the file.
        boolean restarted = Files.exists(dataFolder.resolve("config.yml"));
        Files.createDirectories(dataFolder);
        if (!restarted) {
            Files.copy(pluginJar(), folder.resolve("plugins/elrelia-1.0.0.jar"));
        }
        this.port = restarted ? YamlConfiguration.loadConfiguration(dataFolder.resolve("config.yml").toFile()).getInt("port") : freePort();
        if (!restarted) {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("port", port);
            yaml.set("telemetry.enabled", false);
            // every outside host on a port of this machine where nothing answers; a test that needs one sets it
            String nowhere = "http://127.0.0.1:" + freePort();
            yaml.set("telemetry.service-url", nowhere);
            yaml.set("auto-update.api-url", nowhere);
            yaml.set("dependencies.github-url", nowhere);
            yaml.set("dependencies.spiget-api-url", nowhere + "/v2");
            // Test values are set after the defaults above, so they override them
            // (telemetry.enabled true, for instance).
            config.forEach(yaml::set);
            yaml.save(dataFolder.resolve("config.yml").toFile());
        }
        // Bytes are gathered per line and decoded as UTF-8 only at '\n', so multi-byte characters
        // such as é or ⚠ are never split. A last line without '\n' is never added.
        this.standIn = new StandInServer(folder.toFile(), Set.of(without), new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    output.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        standIn.start();
    }

    /** Starts a server in a new folder; config: dotted keys of config.yml to set, without: host plugins left out. */
    public static TestServer start(Map<String, Object> config, String... without) throws Exception {
        return new TestServer(Files.createTempDirectory("stand in"), config, without);
    }

    /** Starts again in the folder of a stopped server (its data and plugin jars kept). */
    public static TestServer restart(TestServer previous) throws Exception {
        // No configuration is written on a restart, so Map.of() changes nothing.
        return new TestServer(previous.folder, Map.of());
    }

    static synchronized Path pluginJar() throws IOException {
        if (pluginJar == null) {
            Path classes = Path.of("target/classes");
            pluginJar = Files.createTempFile("elrelia", ".jar");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pluginJar));
                 Stream<Path> files = Files.walk(classes)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // Zip entry names need '/': Windows path separators are replaced.
                    zip.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                    zip.write(Files.readAllBytes(file));
                }
            }
        }
        return pluginJar;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs a console line and returns what was printed while it ran. */
    public String run(String line) throws Exception {
        // Lines printed by other threads while the command runs are returned too.
        int mark = output.size();
        standIn.execute(line).get(20, TimeUnit.SECONDS);
        return String.join("\n", since(mark));
    }

    /** Queues console lines at once, so they run in the same tick (a double sneak), and waits for the last. */
    public void runTogether(String... lines) throws Exception {
        Future<Void> last = null;
        for (String line : lines) {
            // Needs at least one line: last would stay null otherwise.
            last = standIn.execute(line);
        }
        last.get(20, TimeUnit.SECONDS);
    }

    public int mark() {
        return output.size();
    }

    private List<String> since(int mark) {
        synchronized (output) {
            // A subList of a synchronized list must be copied under its lock, or a concurrent add
            // breaks the copy.
            return new ArrayList<>(output.subList(mark, output.size()));
        }
    }

    /** Waits for a line printed after the mark that matches; returns the first group, or the line. */
    public String waitFor(int mark, String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Polls for up to 200 × 50 ms = 10 s, then fails and shows everything printed since the
        // mark.
        for (int i = 0; i < 200; i++) {
            for (String line : since(mark)) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    // With a group, only group 1 is returned (linkedUser reads its 4-character
                    // code this way).
                    return matcher.groupCount() > 0 ? matcher.group(1) : line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing printed matches " + regex + ":\n" + String.join("\n", since(mark)));
    }

    public String output() {
        return String.join("\n", since(0));
    }

    /**
     * The raw bytes are kept for bodies that are not text.
     */
    public record Response(int status, String body, String contentType, byte[] bytes) {
        public JSONObject json() {
            return new JSONObject(body);
        }
    }

    /** Calls the dashboard API; auth is the full Authorization header (or null). */
    public Response api(String method, String path, String auth, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (auth != null) {
            request.header("Authorization", auth);
        }
        HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new Response(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8),
            response.headers().firstValue("Content-Type").orElse(""), response.body());
    }

    /** "Bearer <jwt>" of the administrator, logged in with the server token of config.yml. */
    public String admin() throws Exception {
        // The JWT is cached per instance. A restart makes a new instance, which logs in again.
        if (adminJwt == null) {
            String token = YamlConfiguration.loadConfiguration(folder.resolve("plugins/ElreLia/config.yml").toFile()).getString("token");
            adminJwt = "Bearer " + api("POST", "/api/auth/login", null, new JSONObject().put("token", token).toString()).json().getString("token");
        }
        return adminJwt;
    }

    /** "Bearer <jwt>" of a new website account, linked to the online player through /register. */
    public String linkedUser(String account, String player) throws Exception {
        // The password is derived from the account name, so a second call for the same account
        // logs into it again.
        String credentials = new JSONObject().put("username", account).put("password", "secret-" + account).toString();
        api("POST", "/api/auth/register", null, credentials);
        String jwt = "Bearer " + api("POST", "/api/auth/login", null, credentials).json().getString("token");
        int mark = mark();
        run(player + " /register");
        // The link code is 4 uppercase letters or digits, captured by the group.
        String code = waitFor(mark, "code is: ([A-Z0-9]{4})");
        api("POST", "/api/auth/link", jwt, new JSONObject().put("code", code).toString());
        return jwt;
    }

    /** Lets ticks of the main thread pass at once: the tasks due in them run, in order. */
    public void skipTicks(int ticks) throws Exception {
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        // Ticks run on the main thread, as scheduled tasks expect. The test thread waits up to 60
        // s for all of them.
        standIn.getServer().runOnMainThread(() -> {
            for (int i = 0; i < ticks; i++) {
                standIn.getServer().getScheduler().tick();
            }
            done.complete(null);
        });
        done.get(60, TimeUnit.SECONDS);
    }

    /** The rows of a query on one of the plugin's SQLite files. */
    public List<Map<String, Object>> query(String database, String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Opens the plugin's SQLite file directly, so it also works after close() has stopped the
        // server.
        try (java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/ElreLia/" + database));
             java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            java.sql.ResultSet result = statement.executeQuery();
            while (result.next()) {
                Map<String, Object> row = new java.util.HashMap<>();
                for (int c = 1; c <= result.getMetaData().getColumnCount(); c++) {
                    // The column label is the key: two columns with the same label keep only the
                    // last.
                    row.put(result.getMetaData().getColumnLabel(c), result.getObject(c));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The type of a block of the overworld. */
    public static org.bukkit.Material block(int x, int y, int z) {
        return org.bukkit.Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    @Override
    public void close() throws Exception {
        standIn.stop();
    }
}
