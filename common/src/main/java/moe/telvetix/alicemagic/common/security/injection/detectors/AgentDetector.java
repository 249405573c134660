package moe.telvetix.alicemagic.common.security.injection.detectors;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

import moe.telvetix.alicemagic.common.security.injection.InjectionDetector;
import moe.telvetix.alicemagic.common.security.injection.InjectionScanResult;

/**
 * Detects Java agent attached to JVM.
 * <p>
 * Java agents can modify bytecode at runtime (e.g. transform classes during loading).
 * Any attached agent is reported as a sign of tampering.
 * <p>
 * Two sources scanned:
 * <ol>
 *   <li>{@link RuntimeMXBean#getInputArguments()} for {@code -javaagent:} / {@code -agentpath:} / {@code -agentlib:} flags
 *       (read once, when the detector is created).</li>
 *   <li>Presence of agent-installing classes such as {@code net.bytebuddy.agent.ByteBuddyAgent},
 *       looked up through the system class loader.</li>
 * </ol>
 */
public final class AgentDetector implements InjectionDetector {

    /**
     * Each JVM input argument is matched by prefix. A match is reported as "vmarg:" plus the whole
     * argument, and only once even if several flags match.
     */
    private static final String[] AGENT_FLAGS = {"-javaagent:", "-agentpath:", "-agentlib:"};

    // classes used by instrumentation agents and bytecode transformers; their presence alone is reported
    // so none that the JDK or the mod loader ships to every client (java.instrument, ASM) is listed
    private static final String[] INSTRUMENTATION_CLASSES = {
        "net.bytebuddy.agent.ByteBuddyAgent",
    };

    /**
     * Immutable list filled once in the constructor, since JVM input arguments do not change after
     * startup. Every scan starts from a copy of it.
     */
    private final List<String> cachedVmAgents;

    public AgentDetector() {
        this.cachedVmAgents = scanVmArgs();
    }

    @Override public String id() {
        return "agent";
    }

    @Override
    public InjectionScanResult scan() {
        List<String> findings = new ArrayList<>(cachedVmAgents);

        for (String className : INSTRUMENTATION_CLASSES) {
            try {
                // With initialize=false this only checks that the class can be found. Its static
                // initializer never runs.
                Class.forName(className, false, ClassLoader.getSystemClassLoader());
                findings.add("class:" + className);
            } catch (ClassNotFoundException ignored) {
            }
        }

        if (findings.isEmpty()) return InjectionScanResult.clean(id());
        return InjectionScanResult.threat(id(), findings);
    }

    private static List<String> scanVmArgs() {
        List<String> found = new ArrayList<>();
        try {
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            List<String> args = rt.getInputArguments();
            for (String arg : args) {
                for (String flag : AGENT_FLAGS) {
                    if (arg.startsWith(flag)) {
                        found.add("vmarg:" + arg);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // An exception from the management API keeps whatever was collected so far, so
        // construction never fails because of it.
        return List.copyOf(found);
    }
}
