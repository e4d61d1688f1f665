// Local replacement for the outside servers ElreLia calls (not a rebuild of them): the telemetry
// service and its plugin registry, the GitHub releases API and release downloads, the Spiget API
// and a Discord webhook. It answers from its data folder (stubs/replacement by default):
//   registry.json                              GET /api/plugins/registry
//   releases/OWNER/REPO/TAG/ASSET.jar          GET /repos/OWNER/REPO/releases/latest (highest version)
//                                              GET /repos/OWNER/REPO/releases/tags/TAG
//                                              GET /OWNER/REPO/releases/download/TAG/ASSET.jar
//   spiget/RESOURCE/VERSION/ASSET.jar          GET /v2/resources/RESOURCE/versions?size=N (newest first)
//                                              GET /v2/resources/RESOURCE/versions/VERSION/download
//                                              GET /v2/resources/RESOURCE/download (newest)
// An ASSET.jar is a jar file, or a folder zipped when served; when the main class named by its
// plugin.yml is one of this server's host plugins (standin.VaultPlugin, standin.JobsPlugin), its
// class files are packed in, as a real plugin jar holds its own classes.
// It keeps what it receives, and prints it: POST /api/telemetry/events (and the credential sent) and POST /api/webhooks/...
// Start: java -cp stubs/target/elrelia-stubs-1.0.0-server.jar standin.ReplacementServer [PORT] [DATA]
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReplacementServer implements AutoCloseable {
    private static final Pattern LATEST = Pattern.compile("/repos/([^/]+)/([^/]+)/releases/(latest|tags/([^/]+))");
    private static final Pattern RELEASE_ASSET = Pattern.compile("/([^/]+)/([^/]+)/releases/download/([^/]+)/([^/]+)");
    private static final Pattern SPIGET = Pattern.compile("/v2/resources/(\\d+)/(versions|versions/([^/]+)/download|download)");
    private static final Comparator<Path> BY_VERSION = Comparator.comparing(p -> p.getFileName().toString(), ReplacementServer::compareVersions);

    private final Path data;
    private final HttpServer http;
    private final List<String> telemetryEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<String> webhookMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> telemetryCredentials = Collections.synchronizedList(new ArrayList<>());

    public ReplacementServer(int port, Path data) throws IOException {
        this.data = data;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 8200,
            Paths.get(args.length > 1 ? args[1] : "stubs/replacement"));
        System.out.println("Replacement server on http://127.0.0.1:" + server.http.getAddress().getPort() + " serving " + server.data.toAbsolutePath());
    }

    /** Telemetry events received, each as its JSON text. */
    public List<String> telemetryEvents() {
        return telemetryEvents;
    }

    /** The Authorization header of each telemetry post ("null" when it has none). */
    public List<String> telemetryCredentials() {
        return telemetryCredentials;
    }

    /** Webhook messages received, each as its JSON text. */
    public List<String> webhookMessages() {
        return webhookMessages;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        boolean post = exchange.getRequestMethod().equals("POST");
        Matcher m;
        if (post && path.equals("/api/telemetry/events")) {
            telemetryCredentials.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            for (JsonElement event : parse(exchange).getAsJsonObject().getAsJsonArray("events")) {
                keep(telemetryEvents, "telemetry", event.toString());
            }
            send(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (post && path.startsWith("/api/webhooks/")) {
            keep(webhookMessages, "webhook", parse(exchange).toString());
            // Answers 204 with no body even when wait=true is asked, where Discord returns the
            // created message with status 200.
            send(exchange, 204, null, null);
        } else if (path.equals("/api/plugins/registry")) {
            send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("registry.json")));
        } else if ((m = LATEST.matcher(path)).matches()) {
            Path repo = data.resolve("releases").resolve(m.group(1)).resolve(m.group(2));
            // For latest this picks the tag folder with the highest version by compareVersions,
            // not the most recently published release that GitHub gives.
            Path tag = m.group(4) != null ? repo.resolve(m.group(4)) : newest(repo);
            if (tag == null || !Files.isDirectory(tag)) {
                send(exchange, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder assets = new StringBuilder();
            for (Path asset : list(tag)) {
                assets.append(assets.length() == 0 ? "" : ",").append("{\"name\":\"").append(asset.getFileName())
                    .append("\",\"browser_download_url\":\"").append(base).append('/').append(m.group(1)).append('/').append(m.group(2))
                    .append("/releases/download/").append(tag.getFileName()).append('/').append(asset.getFileName()).append("\"}");
            }
            // The release JSON carries only tag_name, name and each asset's name and
            // browser_download_url, far fewer fields than a GitHub release has.
            send(exchange, 200, "application/json", ("{\"tag_name\":\"" + tag.getFileName() + "\",\"name\":\"" + tag.getFileName()
                + "\",\"assets\":[" + assets + "]}").getBytes(StandardCharsets.UTF_8));
        } else if ((m = RELEASE_ASSET.matcher(path)).matches()) {
            // The asset bytes are sent directly with status 200, where GitHub answers a release
            // download URL with a redirect to its file storage.
            sendJar(exchange, data.resolve("releases").resolve(m.group(1)).resolve(m.group(2)).resolve(m.group(3)).resolve(m.group(4)));
        } else if ((m = SPIGET.matcher(path)).matches()) {
            Path resource = data.resolve("spiget").resolve(m.group(1));
            if (m.group(2).equals("versions")) {
                String query = exchange.getRequestURI().getQuery();
                Matcher size = Pattern.compile("(?:^|&)size=(\\d+)").matcher(query == null ? "" : query);
                List<Path> versions = list(resource);
                versions.sort(BY_VERSION.reversed());
                StringBuilder json = new StringBuilder("[");
                for (Path version : versions.subList(0, size.find() ? Math.min(versions.size(), Integer.parseInt(size.group(1))) : versions.size())) {
                    // Each version id here is the folder name as a string, while Spiget gives
                    // numeric ids; releaseDate is the folder's modification time in seconds.
                    json.append(json.length() == 1 ? "" : ",").append("{\"id\":\"").append(version.getFileName()).append("\",\"name\":\"")
                        .append(version.getFileName()).append("\",\"releaseDate\":").append(Files.getLastModifiedTime(version).toMillis() / 1000).append('}');
                }
                send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
            } else {
                Path version = m.group(3) != null ? resource.resolve(m.group(3)) : newest(resource);
                List<Path> jars = version == null || !Files.isDirectory(version) ? List.of() : list(version);
                sendJar(exchange, jars.isEmpty() ? resource.resolve("none") : jars.get(0));
            }
        } else {
            send(exchange, 404, "text/plain", ("Nothing at " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonElement parse(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void keep(List<String> list, String kind, String json) {
        list.add(json);
        System.out.println("[" + kind + "] " + json);
    }

    private static List<Path> list(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    private static Path newest(Path folder) throws IOException {
        return list(folder).stream().max(BY_VERSION).orElse(null);
    }

    private void sendJar(HttpExchange exchange, Path asset) throws IOException {
        if (Files.isRegularFile(asset)) {
            send(exchange, 200, "application/java-archive", Files.readAllBytes(asset));
        } else if (Files.isRegularFile(asset.resolve("plugin.yml"))) {
            send(exchange, 200, "application/java-archive", zip(asset));
        } else {
            send(exchange, 404, "text/plain", ("No asset " + asset.getFileName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The jar of an asset folder, with the class files of its main class when this server has it. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
            }
            Matcher main = Pattern.compile("(?m)^main:\\s*(\\S+)").matcher(Files.readString(folder.resolve("plugin.yml")));
            Class<?> mainClass = null;
            try {
                mainClass = main.find() ? Class.forName(main.group(1), false, ReplacementServer.class.getClassLoader()) : null;
            } catch (ClassNotFoundException notHere) {
                // a plugin of its own: the folder holds its classes
            }
            for (Class<?> type : mainClass == null ? new Class<?>[0] : mainClass.getNestMembers()) {
                String name = type.getName().replace('.', '/') + ".class";
                try (InputStream in = ReplacementServer.class.getClassLoader().getResourceAsStream(name)) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(in.readAllBytes());
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Versions by their numeric parts ("v" ignored), then by text. */
    static int compareVersions(String a, String b) {
        String[] first = a.replaceFirst("^[vV]", "").split("\\D+");
        String[] second = b.replaceFirst("^[vV]", "").split("\\D+");
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            long partA = i < first.length && !first[i].isEmpty() ? Long.parseLong(first[i]) : 0;
            long partB = i < second.length && !second[i].isEmpty() ? Long.parseLong(second[i]) : 0;
            if (partA != partB) {
                return Long.compare(partA, partB);
            }
        }
        return a.compareTo(b);
    }
}
