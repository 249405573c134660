/*
 * Looks up the Modrinth version API for a newer featured Fabric build of this project, hands the
 * chosen file to the UI, and can later download it to a temporary file while hashing it with
 * SHA-512, then replace older jars of the project in the mods directory. The update check and the
 * startup cleanup run on the common async pool through CompletableFuture, while download blocks
 * its caller and reports progress through a callback. Versions are compared numerically after
 * dropping "+" build metadata, and the same stripping decides which jar counts as the running one
 * during cleanup. Files that cannot be deleted are renamed with an ".old" suffix and marked for
 * deletion at JVM exit.
 */
package moe.telvetix.alicemagic.common.update;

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
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import moe.telvetix.alicemagic.common.api.UpdateUi;

/**
 * Checks Modrinth for a newer featured Fabric version for the current game version,
 * downloads and verifies it, and cleans up old jars of this mod in the mods directory.
 */
public final class UpdateChecker {
    /**
     * Serves both as the slug in the API path and as the substring that marks a file in the mods
     * directory as belonging to this mod.
     */
    private static final String MODRINTH_PROJECT = "alice-magic";
    /**
     * The API's base; -Dalicemagic.modrinth.api points the check at another server.
     */
    private static final String MODRINTH_API = System.getProperty("alicemagic.modrinth.api", "https://api.modrinth.com");
    /**
     * Shared by the check and the download; NORMAL follows redirects except from HTTPS to HTTP,
     * and connecting gives up after 10 seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Returns at once and removes this mod's stale files in the background, keeping any jar whose
     * name ends with the running version. Example: running "1.2.0+build.5" is stripped to "1.2.0",
     * so "alice-magic-1.2.0.jar" stays while "alice-magic-1.1.0.jar" and
     * "alice-magic-1.2.0.jar.tmp" are removed.
     */
    public static void cleanupLeftoverFiles(Path modsDir, String currentVersion) {
        String version = stripBuildMetadata(currentVersion);

        CompletableFuture.runAsync(() -> {
            List<Path> stale;
            try (Stream<Path> files = Files.list(modsDir)) {
                stale = files
                        .filter(file -> {
                            String name = file.getFileName().toString();

                            // Must belong to this mod
                            if (!name.contains(MODRINTH_PROJECT)) {
                                return false;
                            }

                            // Do NOT touch the currently-running version
                            if (name.endsWith(version + ".jar")) {
                                return false;
                            }

                            // Ignore quarantined files
                            if (name.endsWith(".old")) {
                                return false;
                            }

                            // Files with any other ending are left alone, even when they contain
                            // the project name.
                            return name.endsWith(".jar")
                                    || name.endsWith(".jar.tmp")
                                    || name.endsWith(".jar.disabled");
                        })
                        .collect(Collectors.toList());
            } catch (IOException e) {
                // If the directory cannot be listed, nothing is removed and no error is reported.
                return;
            }

            for (Path p : stale) {
                // Locked file — left in place
                tryRemoveOrRename(p);
            }
        });
    }

    /**
     * Deletes first; if that throws, renames the file to name + ".old", replacing an existing one,
     * and falls back to deletion at exit. Returns false only when both steps fail, and both
     * callers here ignore the result.
     */
    private static boolean tryRemoveOrRename(Path p) {
        try {
            Files.deleteIfExists(p);
            return true;
        } catch (IOException ignored) {
        }

        try {
            Path oldFile = p.resolveSibling(p.getFileName().toString() + ".old");
            Files.move(p, oldFile, StandardCopyOption.REPLACE_EXISTING);
            // The JVM only honours this on normal termination.
            oldFile.toFile().deleteOnExit();
            return true;
        } catch (IOException ignored) {
        }

        return false;
    }

    /**
     * Asynchronously asks for featured Fabric versions matching the game version and, if the first
     * one is newer than currentVersion, passes its file URL, name, stripped versions and SHA-512
     * to the UI. A non-200 status, a non-array body or an empty list ends silently; exceptions are
     * printed to stderr.
     */
    public static void checkForUpdate(String gameVersion, String currentVersion, UpdateUi ui) {
        // A null game version falls back to a fixed default.
        String finalGameVersion = gameVersion == null ? "1.21.1" : gameVersion;

        CompletableFuture.runAsync(() -> {
            try {
                // The API takes JSON arrays as query values, so they are URL-encoded; ["fabric"]
                // becomes %5B%22fabric%22%5D.
                String loadersJson = URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
                String gameVersionsJson = URLEncoder.encode("[\"" + finalGameVersion + "\"]", StandardCharsets.UTF_8);

                String fullUrl = MODRINTH_API + "/v2/project/" + MODRINTH_PROJECT + "/version" +
                        "?loaders=" + loadersJson +
                        "&game_versions=" + gameVersionsJson +
                        "&featured=true";

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(fullUrl))
                        .header("User-Agent", "AliceMagic-Mod-Updater")
                        .GET().build();

                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) return;

                var element = JsonParser.parseString(resp.body());
                if (!element.isJsonArray()) return;

                var versionsArr = element.getAsJsonArray();
                if (versionsArr.isEmpty()) return;

                // The first returned featured version is taken as the latest for this MC line.
                var latest = versionsArr.get(0).getAsJsonObject();

                String latestNum = latest.get("version_number").getAsString();
                // Only a strictly newer version continues; an equal one produces no prompt.
                if (!isVersionOlder(currentVersion, latestNum)) return;

                // Prefers the file flagged primary, else the first file; an empty files array ends
                // the check.
                var filesArr = latest.getAsJsonArray("files");
                JsonObject selected = null;
                for (JsonElement e : filesArr) {
                    var f = e.getAsJsonObject();
                    if (f.has("primary") && f.get("primary").getAsBoolean()) {
                        selected = f; break;
                    }
                }
                if (selected == null && !filesArr.isEmpty()) selected = filesArr.get(0).getAsJsonObject();
                if (selected == null) return;

                String fileUrl = selected.get("url").getAsString();
                String fileName = selected.get("filename").getAsString();
                // A missing url, filename or hashes field throws and lands in the catch below.
                String sha512  = selected.getAsJsonObject("hashes").get("sha512").getAsString();

                ui.scheduleUpdateScreen(
                        fileUrl, fileName,
                        stripBuildMetadata(currentVersion),
                        stripBuildMetadata(latestNum),
                        sha512
                );

            } catch (Exception e) {
                System.err.println("AliceMagic update check failed: " + e.getMessage());
            }
        });
    }

    /**
     * Compares the digit runs field by field, padding the shorter side with 0. Example: "1.2"
     * against "1.2.1-beta" splits to [1,2] and [1,2,1] (trailing empties are dropped), so 0 < 1
     * returns true; labels such as "beta" carry no weight, and a run beyond int range throws
     * NumberFormatException.
     */
    public static boolean isVersionOlder(String current, String target) {
        current = stripBuildMetadata(current);
        target = stripBuildMetadata(target);

        String[] currParts = current.split("[^0-9]");
        String[] targetParts = target.split("[^0-9]");

        int length = Math.max(currParts.length, targetParts.length);
        for (int i = 0; i < length; i++) {
            // Empty parts come from a leading non-digit or adjacent separators, as in "v1.0"
            // giving ["", "1", "0"], and count as 0.
            int c = i < currParts.length && !currParts[i].isEmpty() ? Integer.parseInt(currParts[i]) : 0;
            int t = i < targetParts.length && !targetParts[i].isEmpty() ? Integer.parseInt(targetParts[i]) : 0;
            if (c < t) return true;
            if (c > t) return false;
        }
        return false;
    }

    /**
     * Cuts at the first '+', so "1.3.0+mc1.21.1" becomes "1.3.0"; a null version throws.
     */
    private static String stripBuildMetadata(String version) {
        int plusIdx = version.indexOf('+');
        return plusIdx >= 0 ? version.substring(0, plusIdx) : version;
    }

    public enum DownloadResult {SUCCESS, HASH_MISMATCH, ERROR}

    /**
     * Blocks the caller while streaming into fileName + ".tmp" inside modsDir, hashing as it
     * writes, then checks the hash, clears other jars of this mod and moves the temp file onto
     * fileName. On any failure a reason is appended to failReason and the temp file is deleted.
     */
    public static DownloadResult download(
            String url, String fileName, String expectedHash, Path modsDir,
            java.util.function.Consumer<Float> progressSink, StringBuilder failReason
    ) {
        Path tempFile = null;
        InputStream in = null;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "AliceMagic-Mod-Updater")
                    .GET().build();

            HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            // Taken at once, so the error path below closes it and the connection is released.
            in = resp.body();
            // A non-200 response is turned into an exception so it follows the same cleanup as any
            // other failure.
            if (resp.statusCode() != 200) throw new IOException("HTTP Error " + resp.statusCode());

            long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
            // Normalizing before the startsWith check means a name like "../x.jar" resolves
            // outside modsDir and is rejected, as is a name that resolves to the directory itself.
            Path baseDir = modsDir.toAbsolutePath().normalize();
            Path targetFile = baseDir.resolve(fileName).normalize();
            Path tempCandidate = baseDir.resolve(fileName + ".tmp").normalize();
            if (!targetFile.startsWith(baseDir) || targetFile.equals(baseDir)
                    || !tempCandidate.startsWith(baseDir)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            tempFile = tempCandidate;

            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512");
            // TRUNCATE_EXISTING overwrites a .tmp left by an earlier attempt instead of appending
            // to it.
            try (OutputStream out = Files.newOutputStream(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buf = new byte[8192];
                int r;
                long read = 0;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                    digest.update(buf, 0, r);
                    read += r;
                    // Without a positive Content-Length no progress is reported; otherwise 4096 of
                    // 8192 bytes gives 0.5.
                    if (total > 0) progressSink.accept((float) read / total);
                }
            }
            in.close();

            String calculatedHash = bytesToHex(digest.digest());
            // bytesToHex yields lowercase, so the comparison ignores case to accept an uppercase
            // expected hash.
            if (!calculatedHash.equalsIgnoreCase(expectedHash)) {
                failReason.append("Hash Mismatch!");
                try { Files.deleteIfExists(tempFile); } catch (Exception ignored) {}
                return DownloadResult.HASH_MISMATCH;
            }

            // Remove other jars of this mod before moving the new one into place
            List<Path> filesToDelete;
            try (Stream<Path> stream = Files.list(modsDir)) {
                String tempName = tempFile.getFileName().toString();
                // The target name itself is excluded so an existing copy is replaced by the move
                // below rather than deleted first.
                filesToDelete = stream.filter(file -> {
                    String name = file.getFileName().toString();
                    boolean isTarget = name.contains(MODRINTH_PROJECT) && name.endsWith(".jar");
                    boolean isNotNewFile = !name.equals(fileName) && !name.equals(tempName);
                    return isTarget && isNotNewFile;
                }).collect(Collectors.toList());
            }
            for (Path p : filesToDelete) {
                tryRemoveOrRename(p);
            }

            // move temp -> final
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            return DownloadResult.SUCCESS;

        } catch (Exception e) {
            // Exceptions without a message are reported as "unknown".
            failReason.append(e.getMessage() == null ? "unknown" : e.getMessage());
            if (tempFile != null) {
                try { Files.deleteIfExists(tempFile); } catch (IOException ignored) {}
            }
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
            return DownloadResult.ERROR;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, negative bytes as their unsigned value, so -1
     * becomes "ff" and a 64-byte SHA-512 digest gives 128 characters.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private UpdateChecker() {}
}
