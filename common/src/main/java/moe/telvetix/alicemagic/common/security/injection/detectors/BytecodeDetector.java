package moe.telvetix.alicemagic.common.security.injection.detectors;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import moe.telvetix.alicemagic.common.security.injection.InjectionDetector;
import moe.telvetix.alicemagic.common.security.injection.InjectionScanResult;

/**
 * Detects changes to the class files of critical Minecraft client classes.
 * <p>
 * Algorithm:
 * <ol>
 *   <li>On the first {@link #scan()} call, hash (SHA-256) the class resources of a fixed list of
 *       Minecraft classes (rendering, player, packet transmission, etc.) as served by the
 *       context class loader, and store the baseline.</li>
 *   <li>Subsequent calls re-hash and compare. A class whose hash differs from its baseline
 *       is reported.</li>
 * </ol>
 */
public final class BytecodeDetector implements InjectionDetector {

    // class resources to hash; missing ones are skipped
    private static final String[] CRITICAL_CLASSES = {
        "net/minecraft/client/MinecraftClient.class",
        "net/minecraft/client/network/ClientPlayerEntity.class",
        "net/minecraft/client/network/ClientPlayNetworkHandler.class",
        "net/minecraft/client/render/GameRenderer.class",
        "net/minecraft/client/world/ClientWorld.class",
        "net/minecraft/client/gui/screen/Screen.class",
        "net/minecraft/client/input/KeyboardInput.class",
        "net/minecraft/entity/player/PlayerEntity.class",
        "net/minecraft/network/packet/c2s/play/PlayerMoveC2SPacket.class",
        "net/minecraft/client/render/WorldRenderer.class",
    };

    /**
     * Keyed by resource path and filled only during the first scan. A class that could not be
     * hashed then has no baseline and is never reported later.
     */
    private final Map<String, String> baselineChecksums = new ConcurrentHashMap<>();
    /**
     * Set only after the first full pass. That pass records baselines and compares nothing.
     */
    private volatile boolean baselineEstablished = false;

    @Override public String id() {
        return "bytecode";
    }

    @Override
    public InjectionScanResult scan() {
        List<String> findings = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The system class loader is used when the thread has no context class loader.
        if (cl == null) cl = ClassLoader.getSystemClassLoader();

        for (String classPath : CRITICAL_CLASSES) {
            try {
                String hash = computeClassHash(cl, classPath);
                // Null means the resource was missing or unreadable. The class is skipped for this
                // pass only.
                if (hash == null) continue;

                if (!baselineEstablished) {
                    baselineChecksums.put(classPath, hash);
                } else {
                    String baseline = baselineChecksums.get(classPath);
                    if (baseline != null && !baseline.equals(hash)) {
                        // Example: "net/minecraft/client/MinecraftClient.class" is reported as
                        // "net.minecraft.client.MinecraftClient".
                        String className = classPath.replace('/', '.').replace(".class", "");
                        findings.add(className);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // The first call always returns clean, whatever it hashed.
        if (!baselineEstablished) {
            baselineEstablished = true;
            return InjectionScanResult.clean(id());
        }

        if (findings.isEmpty()) return InjectionScanResult.clean(id());
        return InjectionScanResult.threat(id(), findings);
    }

    private String computeClassHash(ClassLoader cl, String resourcePath) {
        // Try-with-resources closes the stream on every path. Any read or digest error returns
        // null, the same as a missing resource.
        try (InputStream is = cl.getResourceAsStream(resourcePath)) {
            if (is == null) return null;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[4096];
            int r;
            while ((r = is.read(buf)) != -1) {
                md.update(buf, 0, r);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Two lowercase hex digits per byte, so the 32-byte SHA-256 digest becomes a
            // 64-character string.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception ignored) {
            return null;
        }
    }
}
