/*
 * Sends chat lines, disconnects and a key press through one shared game to check which kick
 * messages become toasts, how they are worded, and that the 3 s cooldown also covers a disconnect
 * right after a kick line.
 */
package moe.telvetix.alicemagic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KickTest {
    private static GameRun game;

    @BeforeAll
    static void start() throws Exception {
        game = GameRun.start();
    }

    @Test
    void kickLinesAndScreenShowOneMappedToastPerCooldown() throws Exception {
        // Steve's line mentions a kick but is not an AliceMagic message, so no toast shows.
        game.run("join", "chat <Steve> I got kicked from lobby yesterday");
        game.assertNone("[toast]", 200);

        game.run("chat [AliceMagic] Kicked from lobby: Blacklisted mod: xray_mod");
        assertEquals("[toast] Security | Blocked mod: xray_mod", game.await("[toast]"));

        // The disconnect right after the kick line falls in the same 3 s cooldown.
        game.run("kick [AliceMagic] Security check failed");
        game.assertNone("[toast]", 500);

        // The 500 ms above plus 2800 ms take the kick past the 3000 ms cooldown started by the
        // kick line.
        game.run("join", "wait 2800", "kick [AliceMagic] Security check failed");
        assertEquals("[toast] Security | Security check failed: your client was changed.", game.await("[toast]"));
    }

    @Test
    void replyWithoutTheChannelShowsChannelUnavailable() throws Exception {
        game.run("join nochannel", "wait 300", "key Z");
        assertEquals("[toast] Connection | The server does not answer on the AliceMagic channel.", game.await("[toast]"));
    }
}
