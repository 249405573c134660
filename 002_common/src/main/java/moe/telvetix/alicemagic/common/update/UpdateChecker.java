package moe.telvetix.alicemagic.common.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import moe.telvetix.alicemagic.common.api.UpdateUi;

/**
 * Fetches the latest version info from Modrinth, performs download &
 * hash validation, and deletes old JARs. Exposes {@link DownloadResult} so
 * caller UI can react internally.
 */
public final class UpdateChecker {

    private static final String MODRINTH_PROJECT = "alice-magic";
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_2)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    /* ==========================================================
       Maintenance
       ========================================================== */

    public static void cleanupLeftoverFiles(Path modsDir, String currentVersion) {
        // Runs off the calling thread. Errors are only printed and never reach the caller.
        CompletableFuture.runAsync(() -> {
            try (Stream<Path> files = Files.list(modsDir)) {
                // Keeps only files whose name ends with the current version plus ".jar". Every
                // other file containing the project slug is deleted.
                files.filter(p -> p.getFileName().toString().contains(MODRINTH_PROJECT) && !p.getFileName().toString().endsWith(currentVersion + ".jar"))
                    .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) {} });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /* ==========================================================
       Update discovery
       ========================================================== */

    public static void checkForUpdate(String gameVersion,            // null → fallback
                                      String currentVersion,
                                      UpdateUi ui) {

        // Used only when the caller passes null.
        final String finalGameVersion = (gameVersion == null) ? "1.21.1" : gameVersion;

        CompletableFuture.runAsync(() -> {
            try {
                // 使用 URLEncoder 对两个 JSON 参数进行编码
                String loadersJson = URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
                // The query parameters are JSON arrays and must be URL-encoded to survive in the
                // query string.
                String gameVersionsJson = URLEncoder.encode("[\"" + finalGameVersion + "\"]", StandardCharsets.UTF_8);

                String fullUrl = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT + "/version"
                    + "?loaders=" + loadersJson
                    + "&game_versions=" + gameVersionsJson
                    + "&featured=true";

                HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(fullUrl))
                    .header("User-Agent", "AliceMagic-Mod-Updater")
                    .GET()
                    .build();

                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) return;          // silent fail

                JsonElement element = JsonParser.parseString(resp.body());
                if (!element.isJsonArray()) return;            // silent fallback

                JsonArray versionsArr = element.getAsJsonArray();
                if (versionsArr.isEmpty()) return;

                // The first array element is taken as the newest version.
                JsonObject latest = versionsArr.get(0).getAsJsonObject();
                String  latestNum = latest.get("version_number").getAsString();
                // Stops unless the current version is strictly older than the fetched one.
                if (!isVersionOlder(currentVersion, latestNum)) return;

                /* choose primary file */
                JsonArray filesArr = latest.getAsJsonArray("files");
                // Prefers the file flagged primary and falls back to the first file. With no
                // files, nothing is scheduled.
                JsonObject selected = null;
                for (JsonElement e : filesArr) {
                    JsonObject f = e.getAsJsonObject();
                    if (f.has("primary") && f.get("primary").getAsBoolean()) { selected = f; break; }
                }
                if (selected == null && !filesArr.isEmpty()) selected = filesArr.get(0).getAsJsonObject();
                if (selected == null) return;

                String fileUrl  = selected.get("url").getAsString();
                String fileName = selected.get("filename").getAsString();
                String sha512   = selected.getAsJsonObject("hashes").get("sha512").getAsString();

                // Only this call reaches the UI. Every earlier return leaves the UI untouched.
                ui.scheduleUpdateScreen(fileUrl, fileName, currentVersion, latestNum, sha512);
            } catch (Exception e) {
                // Update check is optional, swallow exceptions
                System.err.println("AliceMagic update check failed: " + e.getMessage());
            }
        });
    }

    /* ==========================================================
       Compare helper
       ========================================================== */

    public static boolean isVersionOlder(String current, String target) {
        // Splitting on every non-digit keeps only the numeric parts, so "1.2.0" vs "1.10" gives
        // [1,2,0] vs [1,10], and 2 < 10 makes it older. A part too large for an int throws
        // NumberFormatException.
        String[] currParts   = current.split("[^0-9]");
        String[] targetParts = target.split("[^0-9]");
        // Missing trailing parts and empty parts from adjacent separators count as 0, so "1.2" and
        // "1.2.0" compare equal.
        int length = Math.max(currParts.length, targetParts.length);
        for (int i = 0; i < length; i++) {
            int c = i < currParts.length && !currParts[i].isEmpty()   ? Integer.parseInt(currParts[i])   : 0;
            int t = i < targetParts.length && !targetParts[i].isEmpty() ? Integer.parseInt(targetParts[i]) : 0;
            if (c < t) return true;
            if (c > t) return false;
        }
        // Equal versions are not older, so no update is offered.
        return false;
    }

    /* ==========================================================
       Downloader
       ========================================================== */

    public enum DownloadResult {
        SUCCESS,
        HASH_MISMATCH,
        ERROR
    }

    /**
     * Synchronously downloads and verifies the file.
     * @param progressSink 0.0–1.0 progress callback
     * @param failReason   receive human-readable failure info
     */
    public static DownloadResult download(String url,
                                          String fileName,
                                          String expectedHash,
                                          Path modsDir,
                                          Consumer<Float> progressSink,
                                          StringBuilder failReason) {

        // Stays null until the temp path is resolved, so the catch block only deletes a file this
        // call created.
        Path tempFile = null;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "AliceMagic-Mod-Updater")
                .GET()
                .build();

            HttpResponse<InputStream> resp =
                HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());

            if (resp.statusCode() != 200)
                throw new IOException("HTTP Error " + resp.statusCode());

            long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
            InputStream in  = resp.body();
            Path targetFile = resolveInside(modsDir, fileName);
            // The temp file sits beside the target, so the final move stays within the same
            // directory.
            tempFile        = resolveInside(modsDir, fileName + ".tmp");

            MessageDigest digest = MessageDigest.getInstance("SHA-512");

            try (OutputStream out =
                     Files.newOutputStream(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

                byte[] buf = new byte[8192];
                int r;
                long read = 0;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                    digest.update(buf, 0, r);
                    read += r;
                    // Progress is reported only when Content-Length is present and positive. With
                    // -1 the sink is never called.
                    if (total > 0) progressSink.accept((float) read / total);
                }
            }
            in.close();

            /* hash compare */
            String calculatedHash = bytesToHex(digest.digest());
            // bytesToHex emits lowercase hex, so the comparison ignores case in case the expected
            // hash is uppercase.
            if (!calculatedHash.equalsIgnoreCase(expectedHash)) {
                failReason.append("Hash Mismatch!");
                // A mismatched download never replaces anything, and old jars are left untouched.
                try { Files.deleteIfExists(tempFile); } catch (Exception ignored) {}
                return DownloadResult.HASH_MISMATCH;
            }

            /* delete old alice-magic jars except newly-downloaded file */
            List<Path> filesToDelete;

            // Stream 在这里被正确使用并自动关闭
            try (Stream<Path> stream = Files.list(modsDir)) {
                // 在流开启时计算临时文件名，避免在 lambda 中重复调用
                String tempName = tempFile.getFileName().toString();

                filesToDelete = stream
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        boolean isTarget = name.contains(MODRINTH_PROJECT) && name.endsWith(".jar");
                        // Skips the new file's own name so a re-download of the same filename is
                        // not deleted. It is replaced by the final move instead.
                        boolean isNotNewFile = !name.equals(fileName) && !name.equals(tempName);
                        return isTarget && isNotNewFile;
                    })
                    .collect(Collectors.toList());
            }

            // A jar that cannot be deleted is renamed to ".old" and scheduled for deletion at JVM
            // exit. Any failure there is ignored, so the update still completes.
            for (Path p : filesToDelete) {
                try {
                    Files.delete(p);
                } catch (IOException ignored) {
                    try {
                        Path oldFile = p.resolveSibling(p.getFileName().toString() + ".old");
                        Files.move(p, oldFile, StandardCopyOption.REPLACE_EXISTING);
                        oldFile.toFile().deleteOnExit();
                    } catch (IOException e) {}
                }
            }

            /* promote tmp → target */
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            return DownloadResult.SUCCESS;

        } catch (Exception e) {
            // Some exceptions carry no message, so "unknown" keeps failReason non-empty.
            failReason.append(e.getMessage() == null ? "unknown" : e.getMessage());
            if (tempFile != null) {
                try { Files.deleteIfExists(tempFile); } catch (IOException ignored) {}
            }
            return DownloadResult.ERROR;
        }
    }

    /* ==========================================================
       Helpers
       ========================================================== */

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Rejects names that normalize outside modsDir (e.g. "../x.jar" or an absolute path) and names
     * that resolve to modsDir itself.
     */
    private static Path resolveInside(Path baseDir, String name) throws IOException {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base))
            throw new IOException("Invalid file name: " + name);
        return resolved;
    }

    private UpdateChecker() {}          // utility class
}
