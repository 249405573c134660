package moe.telvetix.alicemagic.common.security.injection.detectors;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

import moe.telvetix.alicemagic.common.security.injection.InjectionDetector;
import moe.telvetix.alicemagic.common.security.injection.InjectionScanResult;

/**
 * Detects JVM debugger attach and debugging flags.
 * <p>
 * Sources scanned:
 * <ol>
 *   <li>JVM input arguments via {@link ManagementFactory#getRuntimeMXBean()} - catches
 *       {@code -Xdebug}, {@code -Xrunjdwp} (classic JDWP agent), and {@code -agentlib:jdwp=...}.</li>
 *   <li>{@code sun.jvm.hotspot.HotSpotAgent} - presence of this serviceability class on the system
 *       class loader. The attach API is left out: a full JDK resolves it by default.</li>
 * </ol>
 */
public final class DebugDetector implements InjectionDetector {

    /**
     * Matched with contains, not as a prefix, so a flag anywhere inside an argument counts. Each
     * argument is reported at most once, as "flag:" plus the whole argument.
     */
    private static final String[] DEBUG_FLAGS = {
        "-Xdebug",
        "-Xrunjdwp",
        "-agentlib:jdwp",
    };

    /**
     * Reported as "attach:" plus the class name when the system class loader can find the class.
     * It is not initialized.
     */
    private static final String[] ATTACH_CLASSES = {
        "sun.jvm.hotspot.HotSpotAgent",
    };

    @Override public String id() { return "debug"; }

    @Override
    public InjectionScanResult scan() {
        List<String> findings = new ArrayList<>();

        // scan JVM input args
        try {
            // A failure of the management API skips only the argument check. The class check below
            // still runs.
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            List<String> args = rt.getInputArguments();
            for (String arg : args) {
                for (String flag : DEBUG_FLAGS) {
                    if (arg.contains(flag)) {
                        findings.add("flag:" + arg);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // scan attach-api presence
        for (String className : ATTACH_CLASSES) {
            try {
                Class.forName(className, false, ClassLoader.getSystemClassLoader());
                findings.add("attach:" + className);
            } catch (ClassNotFoundException ignored) {
            }
        }

        if (findings.isEmpty()) return InjectionScanResult.clean(id());
        return InjectionScanResult.threat(id(), findings);
    }
}
