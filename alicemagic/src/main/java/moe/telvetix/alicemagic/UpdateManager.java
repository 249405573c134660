/*
 * Checks Modrinth for a newer featured Fabric build of this project for the running game version
 * and, when one exists, offers it through a screen that downloads, verifies and installs the jar.
 * register must run first: it hooks screen initialisation and clears leftover project files from
 * the mods folder in the background. checkForUpdate queries the API on a background thread and
 * stores an UpdateScreen in pendingUpdateScreen, which the hook then passes to method_1507 once,
 * the next time a class_442 screen initialises. UpdateScreen moves through states 0 (offered), 1
 * (downloading), 2 (installed) and 3 (failed). Both network steps share one HTTP client.
 */
package moe.telvetix.alicemagic;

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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

@Environment(EnvType.CLIENT)
public class UpdateManager {

    /**
     * Project slug placed in the Modrinth version-listing path.
     */
    private static final String MODRINTH_PROJECT = "alice-magic";

    /**
     * Written by prepareUpdateScreen on the background check thread; stays null when no newer
     * version is found, so the screen hook does nothing.
     */
    private static UpdateScreen pendingUpdateScreen = null;
    /**
     * Never reset, so the update screen is pushed at most once per game session.
     */
    private static boolean hasShownUpdate = false;
    /**
     * Shared by the version query and the download. NORMAL follows redirects except from HTTPS to
     * HTTP, and the 10-second timeout covers only connecting.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public static void register(String currentVersion) {
        // Cleanup runs asynchronously, so registering the listener is not delayed by the directory
        // scan.
        cleanupLeftoverFiles(currentVersion);
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_442 && pendingUpdateScreen != null && !hasShownUpdate) {
                client.method_1507(pendingUpdateScreen);
                hasShownUpdate = true;
            }
        });
    }

    /**
     * Deletes every mods entry whose name contains "alice-magic" but does not end with
     * currentVersion + ".jar". With currentVersion "1.2.0", "alice-magic-1.2.0.jar" is kept while
     * "alice-magic-1.1.0.jar" and "alice-magic-1.1.0.jar.old" are removed; this is how the ".old"
     * files renamed in downloadUpdate disappear on a later start.
     */
    private static void cleanupLeftoverFiles(String currentVersion) {
        CompletableFuture.runAsync(() -> {
            Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
            try (Stream<Path> files = Files.list(modsDir)) {
                files.filter(p -> p.getFileName().toString().contains("alice-magic")
                                && !p.getFileName().toString().endsWith(currentVersion + ".jar"))
                        .forEach(p -> {
                            try {
                                // Errors on one file are swallowed so the remaining files are
                                // still tried; only a failure to list the folder is printed.
                                Files.deleteIfExists(p);
                                System.out.println("[AliceMagic] Cleaned up leftover file: " + p.getFileName());
                            } catch (IOException ignored) { }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns immediately; the game version is read on the calling thread and all network and
     * parsing work happens in the background.
     */
    public static void checkForUpdate(class_310 client, String currentVersion) {
        String gameVersion = client.method_1515();
        if (gameVersion == null) gameVersion = "1.21.1";
        // The lambda needs an effectively final copy of the possibly replaced version string.
        final String finalGameVersion = gameVersion;

        CompletableFuture.runAsync(() -> {
            try {
                // Modrinth APIのURL組み立て
                String loadersJson = URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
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
                // Any non-200 status ends the check quietly, with no screen prepared.
                if (resp.statusCode() != 200) return;

                // JSONデータの解析 (Modrinthのバージョン一覧)
                String bodyString = resp.body();
                JsonElement element = JsonParser.parseString(bodyString);

                if (!element.isJsonArray()) {
                    return;
                }

                JsonArray versionsArr = element.getAsJsonArray();
                if (versionsArr.isEmpty()) return;

                // The first element is treated as the latest, so the result depends on the order
                // in which the API lists versions.
                JsonObject latestVersionObj = versionsArr.get(0).getAsJsonObject();
                String latestVersionNum = latestVersionObj.get("version_number").getAsString();

                // An update is offered only when the installed version compares strictly lower;
                // equal versions do nothing.
                if (isVersionOlder(currentVersion, latestVersionNum)) {
                    System.out.println("[AliceMagic] Update found: " + latestVersionNum);

                    JsonArray filesArr = latestVersionObj.getAsJsonArray("files");
                    JsonObject selectedFile = null;

                    // Prefers the file flagged primary and falls back to the first file listed;
                    // with an empty files array nothing is prepared.
                    for (JsonElement e : filesArr) {
                        JsonObject f = e.getAsJsonObject();
                        if (f.has("primary") && f.get("primary").getAsBoolean()) {
                            selectedFile = f;
                            break;
                        }
                    }
                    // 見つからなければ最初のファイルを選ぶ
                    if (selectedFile == null && !filesArr.isEmpty()) {
                        selectedFile = filesArr.get(0).getAsJsonObject();
                    }

                    if (selectedFile != null) {
                        String fileUrl = selectedFile.get("url").getAsString();
                        String fileName = selectedFile.get("filename").getAsString();
                        // The SHA-512 hex string is later compared against the downloaded bytes. A
                        // missing key throws here and is caught below, so no screen appears.
                        String sha512 = selectedFile.getAsJsonObject("hashes").get("sha512").getAsString();
                        prepareUpdateScreen(fileUrl, fileName, currentVersion, latestVersionNum, sha512);
                    }
                }
            } catch (Exception e) {
                // Parse errors, network failures and missing fields all end here: they are logged,
                // and pendingUpdateScreen stays unchanged.
                System.err.println("AliceMagic update check failed: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Only builds the screen; showing it is deferred to the hook in register. If the class_442
     * screen has already initialised, it appears the next time that screen initialises.
     */
    private static void prepareUpdateScreen(String url, String fileName, String currentVersion, String newVer, String expectedHash) {
        pendingUpdateScreen = new UpdateScreen(url, fileName, currentVersion, newVer, expectedHash);
    }

    // --- Updater Screen ---
    @Environment(EnvType.CLIENT)
    public static class UpdateScreen extends class_437 {
        private final String url;
        private final String fileName;
        private final String currentVersion;
        private final String newVersion;
        private final String expectedHash;

        /**
         * 0 offered, 1 downloading, 2 installed, 3 failed. These fields are volatile because the
         * download thread writes them while the render thread reads them.
         */
        private volatile int state = 0;
        /**
         * Fraction from 0 to 1; it stays 0 when the response carries no Content-Length.
         */
        private volatile float progress = 0f;
        private volatile String failReason = "";

        protected UpdateScreen(String url, String fileName, String currentVersion, String newVersion, String expectedHash) {
            super(class_2561.method_30163("AliceMagic Update"));
            this.url = url;
            this.fileName = fileName;
            this.currentVersion = currentVersion;
            this.newVersion = newVersion;
            this.expectedHash = expectedHash;
        }

        /**
         * Buttons depend on state: state 0 gets download and cancel, state 2 gets restart and
         * close, and state 3 gets one narrower close. State 1 gets none, so a running download
         * cannot be started twice.
         */
        @Override
        protected void method_25426() {
            super.method_25426();
            this.method_37067();
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;

            if (state == 0) {
                this.method_37063(class_4185.method_46430(class_2561.method_30163("Download Update v" + newVersion), button -> startDownload())
                        .method_46434(centerX - 100, centerY + 20, 200, 20).method_46431());
                this.method_37063(class_4185.method_46430(class_2561.method_30163("Cancel"), button -> this.method_25419())
                        .method_46434(centerX - 100, centerY + 45, 200, 20).method_46431());
            } else if (state == 2) {
                this.method_37063(class_4185.method_46430(class_2561.method_30163("Restart Game Now"), button -> class_310.method_1551().method_1592())
                        .method_46434(centerX - 100, centerY + 20, 200, 20).method_46431());
                this.method_37063(class_4185.method_46430(class_2561.method_30163("Close"), button -> this.method_25419())
                        .method_46434(centerX - 100, centerY + 45, 200, 20).method_46431());
            } else if (state == 3) {
                this.method_37063(class_4185.method_46430(class_2561.method_30163("Close"), button -> this.method_25419())
                        .method_46434(centerX - 50, centerY + 20, 100, 20).method_46431());
            }
        }

        private void startDownload() {
            // State becomes 1 before the async work starts, so the refresh already shows the
            // progress bar and the download button is gone.
            this.state = 1;
            updateUI();
            CompletableFuture.runAsync(this::downloadUpdate);
        }

        /**
         * Kept in a field so the catch block can delete a partial download.
         */
        private Path tempFile = null;

        private void downloadUpdate() {
            tempFile = null;
            InputStream in = null;
            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .header("User-Agent", "AliceMagic-Mod-Updater")
                        .GET()
                        .build();

                HttpResponse<InputStream> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
                in = resp.body();
                // The body stream is taken before the status check, so the catch block can close
                // it on an HTTP error.
                if (resp.statusCode() != 200) throw new IOException("HTTP Error " + resp.statusCode());

                // The header yields -1 when absent, which disables progress updates below.
                long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);

                Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
                Path targetFile = modsDir.resolve(fileName);
                tempFile = modsDir.resolve(fileName + ".tmp");

                MessageDigest digest = MessageDigest.getInstance("SHA-512");

                // TRUNCATE_EXISTING overwrites any leftover .tmp file from an earlier attempt.
                try (OutputStream out = Files.newOutputStream(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] buf = new byte[8192];
                    long read = 0;
                    int r;
                    while ((r = in.read(buf)) != -1) {
                        out.write(buf, 0, r);
                        // The digest covers exactly the bytes written, so no second read of the
                        // file is needed.
                        digest.update(buf, 0, r);
                        read += r;
                        // For example, 4096 of 16384 bytes gives 0.25, drawn as a quarter-filled
                        // bar and "25%".
                        if (total > 0) progress = (float) read / total;
                    }
                }
                in.close();

                String calculatedHash = bytesToHex(digest.digest());
                // The comparison ignores case, so the expected hash matches the lowercase hex from
                // bytesToHex whatever its case.
                if (!calculatedHash.equalsIgnoreCase(expectedHash)) {
                    failReason = "Hash Mismatch!";
                    try { Files.deleteIfExists(tempFile); } catch(Exception ignored){}
                    state = 3;
                    updateUI();
                    return;
                }

                System.out.println("[AliceMagic] Starting cleanup of old files in: " + modsDir);

                // 古いファイルの削除処理
                List<Path> filesToDelete;
                // Matches are collected into a list before any deletion, so the directory is not
                // changed while it is being listed. The new jar and the temp file are excluded by
                // name.
                try (var stream = Files.list(modsDir)) {
                    filesToDelete = stream
                            .filter(p -> {
                                String name = p.getFileName().toString();
                                boolean isTarget = name.contains("alice-magic") && name.endsWith(".jar");
                                boolean isNotNewFile = !name.equals(fileName) && !name.equals(tempFile.getFileName().toString());
                                return isTarget && isNotNewFile;
                            })
                            .collect(Collectors.toList());
                }

                for (Path p : filesToDelete) {
                    try {
                        Files.delete(p);
                        System.out.println("[AliceMagic] Deleted old version: " + p.getFileName());
                    } catch (IOException e) {
                        // If deletion fails, the jar is renamed to ".old" and marked for deletion
                        // at exit; cleanupLeftoverFiles also removes such files on the next start.
                        System.out.println("[AliceMagic] File locked (expected), renaming: " + p.getFileName());
                        try {
                            Path oldFile = p.resolveSibling(p.getFileName().toString() + ".old");
                            Files.move(p, oldFile, StandardCopyOption.REPLACE_EXISTING);
                            oldFile.toFile().deleteOnExit();
                        } catch (IOException ex) {
                            System.err.println("[AliceMagic] Failed to rename locked file: " + ex.getMessage());
                        }
                    }
                }

                // The verified temp file only replaces the target after the old jars are handled;
                // REPLACE_EXISTING covers a target name that is already present.
                Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                state = 2;
                updateUI();

            } catch (Exception e) {
                state = 3;
                // getMessage may be null, in which case the screen shows "Error: null".
                failReason = e.getMessage();
                e.printStackTrace();
                if(tempFile != null) try { Files.deleteIfExists(tempFile); } catch(IOException ex){}
                if(in != null) try { in.close(); } catch(IOException ex){}
                updateUI();
            }
        }

        /**
         * Called from the download thread; the refresh is queued with client.execute so it runs on
         * the client's thread. It is skipped when the client or method_22683 is null.
         */
        private void updateUI() {
            class_310 client = class_310.method_1551();
            if (client != null && client.method_22683() != null) {
                client.execute(() -> this.method_25423(client.method_22683().method_4486(), client.method_22683().method_4502()));
            }
        }

        /**
         * Writes two lowercase hex digits per byte, e.g. -1 gives "ff" and 10 gives "0a". A
         * SHA-512 digest of 64 bytes becomes 128 characters.
         */
        private String bytesToHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xCC000000);
            class_327 font = class_310.method_1551().field_1772;
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;

            context.method_25300(font, "Alice Magic Mod Updater", centerX, centerY - 80, 0xFFFFD700);

            if (state == 0) {
                context.method_25300(font, "New Update Available!", centerX, centerY - 40, 0xFF00FF00);
                String verText = "Current: v" + currentVersion + " -> New: v" + newVersion;
                context.method_25300(font, verText, centerX, centerY - 20, 0xFFFFFFFF);
            } else if (state == 1) {
                context.method_25300(font, "Downloading...", centerX, centerY - 20, 0xFFAAAAAA);
                int barWidth = 200;
                int barHeight = 6;
                int barX = centerX - barWidth / 2;
                int barY = centerY + 10;
                context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF404040);
                // With the 200-pixel bar, a progress of 0.5 fills 100 pixels, and "%.0f%%" prints
                // "50%".
                int filledWidth = (int)(barWidth * progress);
                context.method_25294(barX, barY, barX + filledWidth, barY + barHeight, 0xFF55FF55);
                String percent = String.format("%.0f%%", progress * 100);
                context.method_27534(font, class_2561.method_30163(percent), centerX, barY + 12, 0xFFFFFFFF);
            } else if (state == 2) {
                context.method_25300(font, "Update Complete!", centerX, centerY - 40, 0xFF55FF55);
                context.method_25300(font, "Please Restart the Game", centerX, centerY - 20, 0xFFFFFFFF);
            } else if (state == 3) {
                context.method_25300(font, "Update Failed!", centerX, centerY - 40, 0xFFFF5555);
                context.method_25300(font, "Error: " + failReason, centerX, centerY - 20, 0xFFAAAAAA);
            }

            super.method_25394(context, mouseX, mouseY, delta);
        }

        /**
         * Returns false only while downloading.
         */
        @Override
        public boolean method_25422() { return state == 0 || state == 2 || state == 3; }
    }

    /**
     * Splits both strings on every non-digit and compares the numeric parts left to right,
     * treating missing or empty parts as 0. "1.2.0" against "1.10" gives 2 < 10, so it is older.
     * "1.2" against "1.2.0" is equal, and "1.2.0-beta" compares equal to "1.2.0" because the
     * trailing empty parts are dropped. Parts too large for an int make parseInt throw; in
     * checkForUpdate that exception is caught and logged.
     */
    private static boolean isVersionOlder(String current, String target) {
        String[] currParts = current.split("[^0-9]");
        String[] targetParts = target.split("[^0-9]");
        int length = Math.max(currParts.length, targetParts.length);
        for (int i = 0; i < length; i++) {
            int c = i < currParts.length && !currParts[i].isEmpty() ? Integer.parseInt(currParts[i]) : 0;
            int t = i < targetParts.length && !targetParts[i].isEmpty() ? Integer.parseInt(targetParts[i]) : 0;
            if (c < t) return true;
            if (c > t) return false;
        }
        return false;
    }
}
