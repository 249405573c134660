package moe.telvetix.alicemagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import moe.telvetix.alicemagic.common.security.SecurityCore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the server and the client send each other on alice-magic:secure, with the player joined. */
class ServerPayloadTest {
    private static GameRun game;

    @BeforeAll
    static void join() throws Exception {
        game = GameRun.start();
        game.run("join");
    }

    @Test
    void modListIsSortedAndSignedWithJarHashAndToken() throws Exception {
        game.run("send REQ_MODS::t1");
        String[] reply = game.await("[server] MODS:").substring("[server] ".length()).split(":");
        String list = reply[1];
        assertTrue(list.contains("alice-magic_1.0.0;"), list);
        String[] entries = list.split(";");
        String[] sorted = entries.clone();
        Arrays.sort(sorted);
        assertEquals(Arrays.asList(sorted), Arrays.asList(entries));
        assertEquals(String.valueOf(entries.length), reply[2]);
        String signed = "MODS::" + list + "::" + reply[2] + "::" + SecurityCore.hash() + "::"
                + SecurityCore.HW_CORES + "::t1";
        assertEquals(SecurityCore.hmac(SecurityCore.key(), signed), reply[3]);
        assertEquals(SecurityCore.HW_CORES, reply[4]);
    }

    @Test
    void keysSendSignedActionsWithOneSharedCooldown() throws Exception {
        // I and M come on the next ticks, within 200 ms of crawl, so they send nothing.
        game.run("wait 300", "key Z", "key I", "key M");
        String crawl = game.await("[server] crawl:");
        String signed = "crawl::" + SecurityCore.hash() + "::" + SecurityCore.HW_CORES;
        assertEquals("[server] crawl:" + SecurityCore.hmac(SecurityCore.key(), signed) + ":" + SecurityCore.HW_CORES, crawl);
        game.assertNone("[server] ", 400);

        game.run("key M");
        game.await("[server] maps:");
        game.run("wait 250", "key I");
        game.await("[server] warp:");

        // Called through reflection, the direct caller is the JDK's, neither the game's nor the mod's.
        assertFalse((Boolean) SecurityCore.class.getMethod("verifyCaller").invoke(null));
    }

    @Test
    void toastNeedsTitleAndMessage() throws Exception {
        game.run("send TOAST::only-two", "send TOAST::Security::Tampered client");
        assertEquals("[toast] Security | Tampered client", game.await("[toast]"));
        game.assertNone("[toast]", 300);
    }

    @Test
    void openUrlWithoutMcefGivesThreeChatLinesAndIgnoresOtherSchemes() throws Exception {
        game.run("send OPENURL::file:///etc/passwd");
        game.await("WARN AliceMagicClient - [AliceMagic] Ignoring OPENURL with unsupported URL: file:///etc/passwd");
        game.assertNone("[chat]", 200);

        game.run("send OPENURL::https://example.com/a");
        assertEquals("[chat] This server wants to show you a web page, but the MCEF mod is not installed.",
                game.await("[chat]"));
        assertEquals("[chat] Page: https://example.com/a [link: https://example.com/a]", game.await("[chat]"));
        assertTrue(game.await("[chat]").startsWith("[chat] Get MCEF: https://"));
    }

    @Test
    void injectionCheckReportsSignedFindings() throws Exception {
        game.run("send REQ_INJECT_CHECK::tok");
        String[] reply = game.await("[server] INJECT_REPORT:").substring("[server] ".length()).split(":");
        // Findings hold ':' themselves, so the fixed fields are read from the end.
        int n = reply.length;
        String findings = String.join(":", Arrays.copyOfRange(reply, 1, n - 3));
        String signed = "INJECT_REPORT::" + findings + "::" + reply[n - 3] + "::" + SecurityCore.hash() + "::"
                + SecurityCore.HW_CORES + "::tok";
        assertEquals(SecurityCore.hmac(SecurityCore.key(), signed), reply[n - 2]);
        assertEquals(SecurityCore.HW_CORES, reply[n - 1]);
        // A plain JVM with the game's and loader's own classes on it has nothing to report.
        assertEquals("CLEAN", findings);

        // A native library whose name holds a flagged word is reported by its path.
        Path lib = Files.createTempDirectory("alice-magic-lib").resolve(System.mapLibraryName("prefs_hook"));
        Files.copy(Path.of(System.getProperty("java.home"), "lib", System.mapLibraryName("prefs")), lib);
        System.load(lib.toString());
        game.run("wait 5000", "send REQ_INJECT_CHECK::tok");
        game.await("[server] INJECT_REPORT:native:" + lib + ":");
    }
}
