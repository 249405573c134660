/*
 * Pins how ToastDisplay.detect picks a toast kind from a title and a message: when the texts hold
 * words of several kinds, the earlier kind in the order security, verification, error, success,
 * warning wins, and text with no match gives INFO.
 */
package moe.telvetix.alicemagic.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import moe.telvetix.alicemagic.common.api.ToastDisplay.Kind;

import org.junit.jupiter.api.Test;

class ToastDisplayTest {
    @Test
    void detectTakesTheFirstKindInPriorityOrder() {
        assertEquals(Kind.SECURITY, ToastDisplay.detect("Verification", "Security timeout"));
        assertEquals(Kind.VERIFICATION, ToastDisplay.detect("Verification failed", "error"));
        assertEquals(Kind.ERROR, ToastDisplay.detect("Update", "Download failed, complete it later"));
        assertEquals(Kind.SUCCESS, ToastDisplay.detect("Done", "Update complete, warning cleared"));
        assertEquals(Kind.WARNING, ToastDisplay.detect(null, "Caution"));
        assertEquals(Kind.INFO, ToastDisplay.detect("Hello", null));
    }

    @Test
    void titleAndMessageDoNotJoinIntoAKeyword() {
        // "Sec" and "urity" spell "Security" only when run together, so INFO here shows the two
        // texts are not searched as one unbroken string.
        assertEquals(Kind.INFO, ToastDisplay.detect("Sec", "urity"));
    }
}
