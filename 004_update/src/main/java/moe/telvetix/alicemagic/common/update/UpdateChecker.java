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
 * 純 Java / HttpClient 版 Modrinth 自動更新核心。
 *
 * 不依賴 Minecraft / Fabric API，上層平台注入 {@link UpdateUi} 決定如何顯示確認畫面。
 */
public final class UpdateChecker {

    private static final String MODRINTH_PROJECT = "alice-magic";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private UpdateChecker() {}

    // ==================================================================================
    // 開機清理殘留
    // ==================================================================================

    public static void cleanupLeftoverFiles(Path modsDir, String currentVersion) {
        CompletableFuture.runAsync(() -> {
            List<Path> stale;
            try (Stream<Path> files = Files.list(modsDir)) {
                stale = files.filter(path -> {
                    String name = path.getFileName().toString();
                    if (!name.contains("alice-magic")) return false;
                    // The jar of the running version is always kept, while any other alice-magic
                    // jar, .jar.tmp or .jar.disabled file is removed.
                    if (name.endsWith(currentVersion + ".jar")) return false;
                    // .old files are skipped because tryRemoveOrRename already scheduled them for
                    // deletion on exit.
                    if (name.endsWith(".old")) return false;
                    return name.endsWith(".jar")
                            || name.endsWith(".jar.tmp")
                            || name.endsWith(".jar.disabled");
                }).collect(Collectors.toList());
            } catch (IOException e) {
                // If the folder cannot be listed, the cleanup is skipped and is tried again on the
                // next start.
                return;
            }
            for (Path p : stale) {
                if (!tryRemoveOrRename(p)) {
                    // 仍鎖定中, 下次開機會再試
                }
            }
        });
    }

    private static boolean tryRemoveOrRename(Path p) {
        try {
            Files.deleteIfExists(p);
            return true;
        } catch (IOException e) {
            try {
                Path oldFile = p.resolveSibling(p.getFileName().toString() + ".old");
                // Deleting can fail while the jar is locked by the running game. Renaming it to
                // .old moves it aside, and deleteOnExit removes it once the JVM ends.
                Files.move(p, oldFile, StandardCopyOption.REPLACE_EXISTING);
                oldFile.toFile().deleteOnExit();
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    // ==================================================================================
    // 版本檢查
    // ==================================================================================

    public static void checkForUpdate(String gameVersion, String currentVersion, UpdateUi ui) {
        // A null game version falls back to a fixed default, so the query never holds a null.
        final String finalGameVersion = (gameVersion == null) ? "1.21.1" : gameVersion;

        CompletableFuture.runAsync(() -> {
            try {
                // The Modrinth query parameters take JSON arrays, which must be URL-encoded.
                String loadersJson = URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
                // 🌟 鎖死遊戲版本, 只接受同版本的更新
                String gameVersionsJson = URLEncoder.encode(
                        "[\"" + finalGameVersion + "\"]", StandardCharsets.UTF_8);

                // featured=true: 只接受 Modrinth 標記之 Featured 版本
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
                // Any non-200 reply ends the check silently, with no update offered.
                if (resp.statusCode() != 200) return;

                JsonElement element = JsonParser.parseString(resp.body());
                if (!element.isJsonArray()) return;
                JsonArray versionsArr = element.getAsJsonArray();
                if (versionsArr.isEmpty()) return;

                // 🌟 API 回傳順序為最新版在前, 直接取第一個
                JsonObject latest = versionsArr.get(0).getAsJsonObject();
                String latestNum = latest.get("version_number").getAsString();

                // Returns when the remote version is equal or older, so an update is offered only
                // for a strictly newer number.
                if (!isVersionOlder(currentVersion, latestNum)) return;

                JsonArray filesArr = latest.getAsJsonArray("files");
                JsonObject selected = null;
                for (JsonElement e : filesArr) {
                    JsonObject f = e.getAsJsonObject();
                    if (f.has("primary") && f.get("primary").getAsBoolean()) {
                        selected = f;
                        break;
                    }
                }
                // When no file is marked primary, the first listed file is used. An empty file
                // list ends the check.
                if (selected == null && !filesArr.isEmpty()) {
                    selected = filesArr.get(0).getAsJsonObject();
                }
                if (selected == null) return;

                String fileUrl = selected.get("url").getAsString();
                String fileName = selected.get("filename").getAsString();
                String sha512 = selected.getAsJsonObject("hashes").get("sha512").getAsString();

                ui.scheduleUpdateScreen(fileUrl, fileName, currentVersion, latestNum, sha512);

            } catch (Exception e) {
                System.err.println("AliceMagic update check failed: " + e.getMessage());
            }
        });
    }

    public static boolean isVersionOlder(String current, String target) {
        String[] currParts = current.split("[^0-9]");
        String[] targetParts = target.split("[^0-9]");
        int length = Math.max(currParts.length, targetParts.length);
        for (int i = 0; i < length; i++) {
            // Splitting on every non-digit turns letters into empty parts, which count as 0. For
            // example, "1.2" against "1.2.1" compares 1,2,0 with 1,2,1 and returns true, while
            // "1.2.0-beta" equals "1.2.0".
            int c = (i < currParts.length && !currParts[i].isEmpty()) ? Integer.parseInt(currParts[i]) : 0;
            int t = (i < targetParts.length && !targetParts[i].isEmpty()) ? Integer.parseInt(targetParts[i]) : 0;
            if (c < t) return true;
            if (c > t) return false;
        }
        return false;
    }

    // ==================================================================================
    // 下載 + 校驗 + 寫入
    // ==================================================================================

    public enum DownloadResult { SUCCESS, HASH_MISMATCH, ERROR }

    /**
     * @param progressSink  進度回呼 (0~1).
     * @param failReason    失敗原因附加到此 StringBuilder 供 UI 顯示.
     */
    public static DownloadResult download(
            String url,
            String fileName,
            String expectedHash,
            Path modsDir,
            Consumer<Float> progressSink,
            StringBuilder failReason) {

        // This stays null until the temp path is known, so the catch block only deletes a file
        // this call may have created.
        Path tempFile = null;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "AliceMagic-Mod-Updater")
                    .GET()
                    .build();

            HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            if (resp.statusCode() != 200) {
                throw new IOException("HTTP Error " + resp.statusCode());
            }

            // A missing Content-Length gives -1, and then no progress is reported.
            long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1L);
            InputStream in = resp.body();

            Path targetFile = modsDir.resolve(fileName);
            tempFile = modsDir.resolve(fileName + ".tmp");

            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            try (OutputStream out = Files.newOutputStream(tempFile,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buf = new byte[8192];
                long read = 0;
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                    digest.update(buf, 0, r);
                    read += r;
                    if (total > 0) {
                        // The fraction runs from 0 to 1. For example, 4096 of 8192 bytes gives
                        // 0.5.
                        progressSink.accept((float) read / total);
                    }
                }
            }
            in.close();

            String calculatedHash = bytesToHex(digest.digest());
            // The hash is checked before any installed jar is touched, so a corrupt or tampered
            // download leaves the working version in place and only removes its own .tmp file.
            if (!calculatedHash.equalsIgnoreCase(expectedHash)) {
                failReason.append("Hash Mismatch!");
                try { Files.deleteIfExists(tempFile); } catch (Exception ignored) {}
                return DownloadResult.HASH_MISMATCH;
            }

            // 🌟 拔除、隔離所有舊版的 Alice Magic Jar
            List<Path> filesToDelete;
            try (Stream<Path> stream = Files.list(modsDir)) {
                String tempName = tempFile.getFileName().toString();
                filesToDelete = stream.filter(path -> {
                    String name = path.getFileName().toString();
                    boolean isTarget = name.contains("alice-magic") && name.endsWith(".jar");
                    boolean isNotNewFile = !name.equals(fileName) && !name.equals(tempName);
                    return isTarget && isNotNewFile;
                }).collect(Collectors.toList());
            }

            // Old jars are removed or renamed before the move, so that the mods folder does not
            // end up holding two Alice Magic jars at once. The new file name and its .tmp are
            // excluded from the list, and an existing file with the new name is overwritten by the
            // move below.
            for (Path p : filesToDelete) tryRemoveOrRename(p);

            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            return DownloadResult.SUCCESS;

        } catch (Exception e) {
            // The reason is appended rather than replaced, so the caller's builder may already
            // hold text.
            failReason.append(e.getMessage() == null ? "unknown" : e.getMessage());
            if (tempFile != null) {
                try { Files.deleteIfExists(tempFile); } catch (IOException ignored) {}
            }
            return DownloadResult.ERROR;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte gives two lowercase hex digits, so SHA-512's 64 bytes give 128 characters. The
        // comparison above ignores case.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
