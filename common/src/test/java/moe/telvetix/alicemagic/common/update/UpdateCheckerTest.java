/*
 * Runs UpdateChecker against a local HTTP server on a free loopback port that serves a fixed small
 * body at /file.jar. Each test gets a fresh temp folder that stands in for the mods directory. The
 * tests cover version comparison, the refusal of a download path outside the folder, a hash
 * mismatch, and the background cleanup of leftover jars, which is polled until it settles.
 */
package moe.telvetix.alicemagic.common.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import moe.telvetix.alicemagic.common.update.UpdateChecker.DownloadResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {
    private static final byte[] JAR = "new build".getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;
    private static String url;

    @TempDir
    Path dir;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.jar", exchange -> {
            exchange.sendResponseHeaders(200, JAR.length);
            exchange.getResponseBody().write(JAR);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.jar";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private List<String> names(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void versionsCompareByNumberRunsWithoutBuildMetadata() {
        assertTrue(UpdateChecker.isVersionOlder("1.0.0+fabric", "1.0.1"));
        assertTrue(UpdateChecker.isVersionOlder("1.2", "1.2.1"));
        // "+build.7" is cut before comparing, and the missing third part of "1.2" counts as 0, so
        // both versions are equal and neither is older.
        assertFalse(UpdateChecker.isVersionOlder("1.2", "1.2.0+build.7"));
        // Parts compare as numbers, not text: 10 > 9.
        assertFalse(UpdateChecker.isVersionOlder("1.10", "1.9"));
    }

    @Test
    void downloadRefusesANameOutsideTheModsFolder() throws Exception {
        Path mods = Files.createDirectory(dir.resolve("mods"));
        StringBuilder fail = new StringBuilder();

        // The name is refused before any file is opened, so the hash never matters here.
        assertEquals(DownloadResult.ERROR, UpdateChecker.download(url, "../alice-magic-2.0.0.jar",
                "00", mods, p -> { }, fail));

        assertEquals("Invalid file name: ../alice-magic-2.0.0.jar", fail.toString());
        // Nothing was written beside or inside mods, not even a .tmp file.
        assertEquals(List.of("mods"), names(dir));
        assertEquals(List.of(), names(mods));
    }

    @Test
    void hashMismatchLeavesTheOldJarsInPlace() throws Exception {
        Files.writeString(dir.resolve("alice-magic-1.0.0.jar"), "old build");
        StringBuilder fail = new StringBuilder();

        // This has the length of a SHA-512 hex digest but is not the digest of the served body.
        assertEquals(DownloadResult.HASH_MISMATCH, UpdateChecker.download(url, "alice-magic-1.1.0.jar",
                "ab".repeat(64), dir, p -> { }, fail));

        assertEquals("Hash Mismatch!", fail.toString());
        // The old jar survives and the .tmp file is gone, since old jars are removed only after
        // the hash matches.
        assertEquals(List.of("alice-magic-1.0.0.jar"), names(dir));
    }

    @Test
    void cleanupKeepsTheRunningVersionAndQuarantinedFiles() throws Exception {
        for (String name : List.of("alice-magic-1.0.0.jar", "alice-magic-0.9.0.jar", "alice-magic-0.9.0.jar.tmp",
                "alice-magic-0.9.0.jar.disabled", "alice-magic-0.8.0.jar.old", "other-mod-0.9.0.jar")) {
            Files.writeString(dir.resolve(name), name);
        }

        // Returns before the work is done. "+build.3" is stripped, so alice-magic-1.0.0.jar counts
        // as the running jar.
        UpdateChecker.cleanupLeftoverFiles(dir, "1.0.0+build.3");

        List<String> kept = List.of("alice-magic-0.8.0.jar.old", "alice-magic-1.0.0.jar", "other-mod-0.9.0.jar");
        // Waits in 50 ms steps, up to 100 times (about five seconds), for the background task to
        // reach the expected state.
        for (int i = 0; i < 100 && !names(dir).equals(kept); i++) Thread.sleep(50);
        assertEquals(kept, names(dir));
    }
}
