/*
 * Checks UrlProcessor.process on accepted web URLs and on the short reasons it throws for
 * everything else.
 */
package moe.telvetix.alicemagic.common.webscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UrlProcessorTest {
    @Test
    void webUrlsAreTrimmedAndNormalised() {
        // Surrounding whitespace, the newline included, is trimmed, and normalize resolves the "."
        // and ".." segments.
        assertEquals("https://example.com/b/c", UrlProcessor.process("  https://example.com/a/../b/./c \n"));
        // The scheme keeps its case, and toASCIIString percent-encodes the non-ASCII character as
        // its UTF-8 bytes.
        assertEquals("HTTP://example.com/%C3%A9", UrlProcessor.process("HTTP://example.com/\u00e9"));
    }

    @Test
    void otherUrlsAreRefusedWithAShortReason() {
        assertEquals("empty URL", assertThrows(IllegalArgumentException.class, () -> UrlProcessor.process(" ")).getMessage());
        // The space inside the host makes URI parsing fail.
        assertEquals("malformed URL", assertThrows(IllegalArgumentException.class,
                () -> UrlProcessor.process("https://exa mple.com")).getMessage());
        assertEquals("only http and https are allowed", assertThrows(IllegalArgumentException.class,
                () -> UrlProcessor.process("file:///etc/passwd")).getMessage());
        // Three slashes leave the authority empty, so getHost returns null.
        assertEquals("no host", assertThrows(IllegalArgumentException.class,
                () -> UrlProcessor.process("https:///path")).getMessage());
    }
}
