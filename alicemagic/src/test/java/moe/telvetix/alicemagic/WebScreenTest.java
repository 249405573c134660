/*
 * With the MCEF jar copied into mods/, checks that an OPENURL payload opens the in-game web
 * screen, that mouse and typed input reach the browser, and that leaving the screen by its button
 * or by another screen closes the browser.
 */
package moe.telvetix.alicemagic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WebScreenTest {
    @Test
    void openUrlWithMcefOpensTheWebScreenWhoseButtonsAndInputWork() throws Exception {
        Path dir = Files.createTempDirectory("alice-magic-game");
        Files.createDirectories(dir.resolve("mods"));
        // The jar's location comes from the mcef.jar system property.
        Files.copy(Path.of(System.getProperty("mcef.jar")), dir.resolve("mods/mcef.jar"));
        GameRun game = GameRun.start(dir);

        game.run("join", "send OPENURL::https://example.com/a");
        game.await("[screen] Web Browser");
        game.await("[browser] load https://example.com/a");
        game.run("screen");
        game.await("[screen] button: Open in External Browser");

        game.run("mouse 200 120", "type a");
        game.await("[browser] mouse press");
        game.await("[browser] type a");

        game.run("click Open in External Browser");
        assertEquals("[os] open https://example.com/a", game.await("[os]"));
        game.await("[browser] close");
        assertEquals("[screen] (none)", game.await("[screen]"));

        // Another screen taking its place closes the browser too.
        game.run("wait 2000", "send OPENURL::https://example.com/b");
        game.await("[browser] load https://example.com/b");
        game.run("title");
        game.await("[browser] close");
        assertEquals("[screen] Title Screen", game.await("[screen]"));
    }
}
