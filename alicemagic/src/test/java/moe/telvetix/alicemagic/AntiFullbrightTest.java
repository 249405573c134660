/*
 * Checks, through a running game and its console, that once the server sends
 * CONFIG::FULLBRIGHT::ON the client deselects suspect resource packs, shows one toast naming them
 * and puts gamma back to 1.0, and that sending OFF or leaving stops it.
 */
package moe.telvetix.alicemagic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AntiFullbrightTest {
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void serverConfigHoldsGammaAndDeselectsFullbrightPacks() throws Exception {
        Path dir = Files.createTempDirectory("alice-magic-game");
        write(dir.resolve("resourcepacks/fb/assets/minecraft/shaders/core/x.json"), "{}");
        // Glow has no shader file; the check is expected to flag it for its block model's
        // light_emission of 15.
        write(dir.resolve("resourcepacks/glow/assets/minecraft/models/block/stone.json"), "{\"light_emission\": 15}");
        write(dir.resolve("resourcepacks/plain/assets/minecraft/textures/block/dirt.png"), "png");
        GameRun game = GameRun.start(dir);

        // The built-in pack has shaders of its own and is never disabled.
        game.run("packs file/plain", "join", "send CONFIG::FULLBRIGHT::ON");
        game.await("INFO AliceMagicClient - [AliceMagic] Anti-fullbright: enabled");
        game.assertNone("[toast]", 300);

        // The 300 ms above plus this 4800 ms wait exceed the 5000 ms interval since the scan that
        // ran on enabling, so a later tick scans again.
        game.run("packs file/fb,file/glow,file/plain", "gamma 5.0", "wait 4800");
        assertEquals("[toast] Security | Disabled fullbright pack: file/fb, file/glow", game.await("[toast]"));
        assertEquals("[packs] selected: vanilla, file/plain", game.await("[packs]"));
        game.run("gamma");
        assertEquals("[options] gamma 1.0", game.await("[options]"));

        game.run("send CONFIG::FULLBRIGHT::OFF", "wait 200", "gamma 5.0", "wait 200", "gamma");
        game.await("[options]");
        assertEquals("[options] gamma 5.0", game.await("[options]"));

        // Ticks without a player clear the flag, so after leaving, gamma 5.0 stays even though ON
        // was sent before.
        game.run("send CONFIG::FULLBRIGHT::ON", "wait 200", "leave", "wait 200", "gamma 5.0", "wait 200", "gamma");
        game.await("[options]");
        assertEquals("[options] gamma 5.0", game.await("[options]"));
    }
}
