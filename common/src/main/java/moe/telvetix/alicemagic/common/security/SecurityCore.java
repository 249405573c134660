/*
 * Holds shared hashing helpers and a small amount of shared state: a key decoded lazily, a hash
 * value stored by setHash and read back through hash(), and the processor count as a string. hmac
 * and computeJarSha512 both return lowercase hex through hex, so a SHA-512 result is 128
 * characters. computeJarSha512 reports failure through sentinel strings instead of throwing.
 */
package moe.telvetix.alicemagic.common.security;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityCore {
    private static final byte[] ENCODED_KEY = {
            0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final int KEY_XOR = 0x7B;

    private static String cachedKey = null;
    /**
     * Volatile so that a value stored by setHash on one thread is seen by hash() on another; it
     * stays null until set.
     */
    private static volatile String hash = null;

    /**
     * Read once, when the class loads.
     */
    public static final String HW_CORES = String.valueOf(Runtime.getRuntime().availableProcessors());

    public static String key() {
        if (cachedKey == null) {
            // Decoded on the first call and reused afterwards.
            cachedKey = decodeKey();
        }
        return cachedKey;
    }

    public static String hash() {
        return hash;
    }

    public static void setHash(String h) {
        hash = h;
    }

    public static String hmac(String secret, String data) throws Exception {
        Mac m = Mac.getInstance("HmacSHA512");
        m.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        // Secret and data are both UTF-8 encoded; the 64-byte MAC becomes 128 hex characters.
        return hex(m.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Two lowercase digits per byte, with negative bytes printed unsigned, so byte -1
            // gives "ff".
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    public static String decodeKey() {
        byte[] dec = new byte[ENCODED_KEY.length];
        for (int i = 0; i < ENCODED_KEY.length; i++) {
            // Each byte is XORed with KEY_XOR, and the result is decoded with the platform default
            // charset.
            dec[i] = (byte) (ENCODED_KEY[i] ^ KEY_XOR);
        }
        return new String(dec);
    }

    public static String computeJarSha512(Path path) {
        try {
            // A directory gets a sentinel instead of a hash; any other failure, such as an
            // unreadable file, returns "ERROR".
            if (Files.isDirectory(path)) return "DEV_UNSAFE";
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            try (InputStream is = Files.newInputStream(path)) {
                byte[] buf = new byte[8192];
                int n;
                // Streams the file in 8 KiB chunks, so a large jar is never loaded into memory
                // whole.
                while ((n = is.read(buf)) != -1) {
                    md.update(buf, 0, n);
                }
            }
            return hex(md.digest());
        } catch (Exception e) {
            return "ERROR";
        }
    }

    public static boolean verifyCaller() {
        for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
            String cls = el.getClassName();
            // The first frames are getStackTrace and this method; only the direct caller counts.
            if (cls.equals(Thread.class.getName()) || cls.equals(SecurityCore.class.getName())) continue;
            // The first frame outside Thread and this class decides the result; any other class
            // name breaks out and returns false.
            if (cls.startsWith("net.minecraft") || cls.startsWith("moe.telvetix")) {
                return true;
            }
            break;
        }
        return false;
    }

    private SecurityCore() {}
}
