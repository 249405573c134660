/*
 * Calls the anti-fullbright check directly with chosen times against a game client built on a
 * temporary folder, checking when a scan runs and which selected packs it deselects and reports.
 */
package moe.telvetix.alicemagic.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import moe.telvetix.alicemagic.common.AliceMagicCore;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class AntiFullbrightCheckImplTest {
    @Test
    void noScanWhileAReloadIsPendingOrWithinTheInterval() {
        AliceMagicCore core = new AliceMagicCore();
        AntiFullbrightCheckImpl check = new AntiFullbrightCheckImpl(core, (kind, title, message) -> { });

        // A pending reload blocks the scan, so lastPackCheck stays at 0.
        core.packReloading = true;
        check.check(10_000, 5_000);
        assertEquals(0, core.lastPackCheck);

        core.packReloading = false;
        check.check(10_000, 5_000);
        assertEquals(10_000, core.lastPackCheck);
        // 14,999 is 4,999 ms after the scan at 10,000, just under the 5,000 ms interval, so no new
        // scan runs.
        check.check(14_999, 5_000);
        assertEquals(10_000, core.lastPackCheck);
    }

    @Test
    void aSuspectPackAlsoMarksSelectedPacksWhoseIdContainsItsId() throws Exception {
        Path dir = Files.createTempDirectory("alice-magic-game");
        // fb holds a post shader; fb_extra has only a texture, but its id file/fb_extra contains
        // file/fb, so it is deselected too; plain stays.
        for (String file : List.of("fb/assets/minecraft/shaders/post/x.json", "fb_extra/assets/minecraft/textures/a.png",
                "plain/assets/minecraft/textures/b.png")) {
            Files.createDirectories(dir.resolve("resourcepacks").resolve(file).getParent());
            Files.writeString(dir.resolve("resourcepacks").resolve(file), "{}");
        }
        Minecraft mc = new Minecraft("26.1", dir);
        mc.getResourcePackRepository().setSelected(List.of("file/fb", "file/fb_extra", "file/plain"));
        mc.getResourceManager().reload(mc.getResourcePackRepository().getSelectedIds());
        AliceMagicCore core = new AliceMagicCore();
        List<String> toasts = new ArrayList<>();

        // The toast callback records the kind and message and drops the title.
        new AntiFullbrightCheckImpl(core, (kind, title, message) -> toasts.add(kind + " " + message)).check(10_000, 5_000);

        assertEquals(List.of("SECURITY Disabled fullbright pack: file/fb, file/fb_extra"), toasts);
        assertEquals(List.of("vanilla", "file/plain"), List.copyOf(mc.getResourcePackRepository().getSelectedIds()));
        // Deselecting leaves packReloading set, which blocks further scans as the first test
        // shows.
        assertTrue(core.packReloading);
    }
}
