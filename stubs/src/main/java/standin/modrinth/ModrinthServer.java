// Stand-in for the Modrinth API, which can't be had here: a small HTTP server on 127.0.0.1 that
// lists the jars of <folder>/<game version>/alice-magic-<version>.jar as this mod's versions,
// newest first, with SHA-512 hashes taken from the files, and serves the files.
// java -cp game.jar standin.modrinth.ModrinthServer <folder> [port]
package standin.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import standin.game.Versions;

public final class ModrinthServer {
    private static final String PROJECT = "alice-magic";
    private static final String PREFIX = PROJECT + "-";

    private ModrinthServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("[modrinth] http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[0]);
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/v2/project/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestURI().getPath().equals("/v2/project/" + PROJECT + "/version")) {
                    send(exchange, 404, "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, versions(folder, base, gameVersions(exchange)).toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", exchange -> {
            try (exchange) {
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
                if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                send(exchange, 200, Files.readAllBytes(file));
            }
        });
        server.start();
        return server;
    }

    /** The game_versions query value is a JSON array, e.g. ["26.1"]. */
    private static List<String> gameVersions(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        // Without a game_versions parameter this stub lists no versions, while Modrinth then lists
        // every version of the project.
        if (query == null) return List.of();
        for (String param : query.split("&")) {
            // Other query parameters such as loaders are ignored here, while Modrinth filters on
            // them too.
            if (!param.startsWith("game_versions=")) continue;
            JsonArray array = JsonParser.parseString(URLDecoder.decode(param.substring(14), StandardCharsets.UTF_8))
                    .getAsJsonArray();
            return array.asList().stream().map(e -> e.getAsString()).toList();
        }
        return List.of();
    }

    private static JsonArray versions(Path folder, String base, List<String> gameVersions) throws IOException {
        JsonArray versions = new JsonArray();
        for (String gameVersion : gameVersions) {
            Path dir = folder.resolve(gameVersion);
            if (!Files.isDirectory(dir)) continue;
            List<Path> jars;
            try (Stream<Path> files = Files.list(dir)) {
                // Order here follows version numbers within each game version folder, in the order
                // the game versions were asked for; Modrinth orders by publish date.
                jars = files.filter(p -> p.getFileName().toString().startsWith(PREFIX) && p.toString().endsWith(".jar"))
                        .sorted(Comparator.comparing(ModrinthServer::versionOf, Versions::compare).reversed())
                        .toList();
            }
            for (Path jar : jars) {
                String name = jar.getFileName().toString();
                JsonObject hashes = new JsonObject();
                // Only a sha512 hash is given, while Modrinth also lists sha1.
                hashes.addProperty("sha512", sha512(jar));
                JsonObject file = new JsonObject();
                // File links point at this stub's own server, not at Modrinth's CDN.
                file.addProperty("url", base + "/files/" + gameVersion + "/" + name);
                file.addProperty("filename", name);
                file.addProperty("primary", true);
                file.add("hashes", hashes);
                JsonArray files = new JsonArray();
                files.add(file);
                JsonObject version = new JsonObject();
                // Version objects here carry only version_number and files, unlike Modrinth's,
                // which also have id, game_versions, loaders and more.
                version.addProperty("version_number", versionOf(jar));
                version.add("files", files);
                versions.add(version);
            }
        }
        return versions;
    }

    private static String versionOf(Path jar) {
        String name = jar.getFileName().toString();
        return name.substring(PREFIX.length(), name.length() - ".jar".length());
    }

    private static String sha512(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
