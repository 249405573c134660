/*
 * Checks the two start-up log lines and the three key mappings, in the order KeyMapping.all()
 * lists them.
 */
package moe.telvetix.alicemagic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startLogsAndRegistersTheThreeKeys() throws Exception {
        GameRun game = GameRun.start();
        game.await("INFO alice-magic - Hello Fabric world!");
        game.await("INFO AliceMagicClient - [AliceMagic] Client initialized");

        List<String> keys = KeyMapping.all().stream()
                .map(k -> k.getName() + "=" + (char) k.getKey() + "@" + k.getCategory().id())
                .toList();
        assertEquals(List.of("key.alicemagic.crawl=Z@alice-magic:mods", "key.alicemagic.maps=M@alice-magic:mods",
                "key.alicemagic.warp=I@alice-magic:mods"), keys);
    }
}
