/*
 * Serves mod jars for two game versions from a local HTTP server and points the mod at it through
 * a system property, then checks the update flow from the title screen: the version offered, the
 * download, the clean-up of mods/ and the restart button ending the game.
 */
package moe.telvetix.alicemagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import standin.modrinth.ModrinthServer;

class UpdateTest {
    @Test
    void newerVersionForThisGameIsOfferedDownloadedAndReplacesTheOldJars() throws Exception {
        Path served = Files.createTempDirectory("modrinth");
        Files.createDirectories(served.resolve("26.1"));
        Files.createDirectories(served.resolve("27.0"));
        // Only the 26.1 folder matches the running game, so 3.0.0 for 27.0 must not be offered,
        // and 0.9.9 is older than this 1.0.0 build.
        Files.writeString(served.resolve("26.1/alice-magic-1.1.0.jar"), "1.1.0 build");
        Files.writeString(served.resolve("26.1/alice-magic-0.9.9.jar"), "0.9.9 build");
        Files.writeString(served.resolve("27.0/alice-magic-3.0.0.jar"), "3.0.0 build");
        HttpServer modrinth = ModrinthServer.start(served, 0);
        // Set before the game starts, since the update check is begun during the mod's
        // initialization.
        System.setProperty("alicemagic.modrinth.api", "http://127.0.0.1:" + modrinth.getAddress().getPort());

        Path dir = Files.createTempDirectory("alice-magic-game");
        Path mods = Files.createDirectories(dir.resolve("mods"));
        // Leftover files; the listing below expects the .tmp and .disabled ones removed and the
        // .old one kept.
        for (String name : List.of("alice-magic-0.9.0.jar.tmp", "alice-magic-0.8.0.jar.old", "alice-magic-1.0.0.jar.disabled")) {
            Files.writeString(mods.resolve(name), name);
        }
        // This build's jar, as a player has it in mods/; the loader runs the copy on the class path.
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(mods.resolve("alice-magic-1.0.0.jar")))) {
            jar.putNextEntry(new ZipEntry("fabric.mod.json"));
            jar.write("{\"id\": \"alice-magic\", \"version\": \"1.0.0\"}".getBytes(StandardCharsets.UTF_8));
        }
        GameRun game = GameRun.start(dir);

        // The update screen may appear some time after start, so title is typed every 200 ms until
        // it does.
        game.poll("title", "[screen] AliceMagic Update");
        game.run("screen");
        assertEquals("[screen] text: Current: v1.0.0 -> New: v1.1.0", game.await("[screen] text: Current"));
        game.run("click Download Update v1.1.0");
        game.poll("screen", "[screen] text: Update Complete!");

        try (Stream<Path> files = Files.list(mods)) {
            // The old 1.0.0 jar is gone and the downloaded 1.1.0 jar takes its place, its content
            // being the served file.
            assertEquals(List.of("alice-magic-0.8.0.jar.old", "alice-magic-1.1.0.jar"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        assertEquals("1.1.0 build", Files.readString(mods.resolve("alice-magic-1.1.0.jar")));

        game.run("click Restart Game Now", "wait 200");
        assertFalse(game.running());
        modrinth.stop(0);
    }
}
