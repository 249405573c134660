/*
 * Checks KickReasonMapper.mapReasonToToast, which turns a kick reason into a {title, message}
 * pair. It runs against a fake client whose translate returns keys, so every expected value is
 * either a translation key or text taken from the reason. The first test fixes which rule wins
 * when words of several rules appear. The second fixes what unmatched, tagged, empty or null
 * reasons become, and the third fixes the length cap on a blocked-mod message.
 */
package moe.telvetix.alicemagic.common.kick;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import moe.telvetix.alicemagic.common.api.McClientAdapter;

import org.junit.jupiter.api.Test;

class KickReasonMapperTest {
    /** Translates a key to itself, with its arguments in brackets. */
    private static final McClientAdapter MC = new McClientAdapter() {
        // Runs the task on the calling thread, so anything scheduled through the adapter finishes
        // before the assertion.
        @Override public void execute(Runnable task) { task.run(); }
        @Override public boolean hasPlayer() { return true; }
        @Override public String gameVersion() { return "26.1"; }
        @Override public String modVersion() { return "1.0.0"; }
        @Override public Path gameDir() { return Path.of("."); }
        @Override public Path modJarPath() { return null; }
        @Override public boolean isModLoaded(String modId) { return false; }
        @Override public Collection<ModEntry> allMods() { return List.of(); }
        @Override public void scheduleStop() { }

        @Override
        public String translate(String key, Object... args) {
            return args.length == 0 ? key : key + Arrays.toString(args);
        }
    };

    /**
     * The reason doubles as the assertion message, so a failing case names its input.
     */
    private static void assertToast(String title, String message, String reason) {
        assertArrayEquals(new String[]{title, message}, KickReasonMapper.mapReasonToToast(reason, MC), reason);
    }

    @Test
    void reasonsMapInOrderFirstMatchWins() {
        // The reason also holds "Blacklisted mod", yet the generic security-check message is
        // expected, so the tampered rule is tried first.
        assertToast("alicemagic.toast.security.title", "alicemagic.toast.security_check_failed",
                "Tampered client, blacklisted mod: x");
        // The mod name is taken without the trailing period and passed as the key's argument,
        // which the fake translate shows as [xray_mod].
        assertToast("alicemagic.toast.security.title", "alicemagic.toast.blocked_mod[xray_mod]",
                "[AliceMagic] Blacklisted mod: xray_mod.");
        // No mod name can be taken from this reason, so the generic blocked-mod key comes back
        // without arguments.
        assertToast("alicemagic.toast.security.title", "alicemagic.toast.blocked_mod_generic",
                "That is not allowed here");
        // "Session expired" alone gives session_expired on the next line, so the timeout rule must
        // be tried before it.
        assertToast("alicemagic.toast.verification.title", "alicemagic.toast.verification_timeout",
                "Session expired after a timeout");
        assertToast("alicemagic.toast.verification.title", "alicemagic.toast.session_expired", "Session expired");
        assertToast("alicemagic.toast.verification.title", "alicemagic.toast.integrity_failed", "Invalid data sent");
        assertToast("alicemagic.toast.security.title", "alicemagic.toast.invalid_signature", "Invalid signature");
        assertToast("alicemagic.toast.security.title", "alicemagic.toast.security_error", "Security error 7");
        assertToast("alicemagic.toast.verification.title", "alicemagic.toast.mod_list_failed", "Empty mod list");
    }

    @Test
    void unknownReasonsFallBackByOrigin() {
        // A reason starting with the [AliceMagic] tag keeps its own text under the plain title,
        // with the tag dropped and the newline and double space folded into single spaces.
        assertToast("AliceMagic", "Please rejoin", "[AliceMagic]  Please\nrejoin");
        assertToast("alicemagic.toast.connection_lost.title", "Server closed", "Server closed");
        // A null reason falls back to the disconnected message.
        assertToast("alicemagic.toast.connection_lost.title", "alicemagic.toast.disconnected", null);
        // The tag alone leaves no text, so the disconnected message fills in, but the AliceMagic
        // title stays.
        assertToast("AliceMagic", "alicemagic.toast.disconnected", "[AliceMagic]");
        // Unlike "Server closed" above, this reason is not shown as it stands, and the
        // disconnected message replaces it.
        assertToast("alicemagic.toast.connection_lost.title", "alicemagic.toast.disconnected",
                "Press TAB to select element");
    }

    @Test
    void longBlockedModMessageIsCutTo120() {
        // The cut applies to the whole translated message, key and brackets included: 117
        // characters plus "..." make 120.
        String message = KickReasonMapper.mapReasonToToast("Blocked mod: " + "m".repeat(200), MC)[1];
        assertEquals(120, message.length());
        assertEquals("...", message.substring(117));
    }
}
