/*
 * Runs a fixed set of five detectors in order and collects one result from each. Callers then test
 * that list for threats and flatten it into a single report string. A detector that throws still
 * yields a result, so the list always matches the detector set.
 */
package moe.telvetix.alicemagic.common.security.injection;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import moe.telvetix.alicemagic.common.security.injection.detectors.AgentDetector;
import moe.telvetix.alicemagic.common.security.injection.detectors.BytecodeDetector;
import moe.telvetix.alicemagic.common.security.injection.detectors.ClassScanDetector;
import moe.telvetix.alicemagic.common.security.injection.detectors.DebugDetector;
import moe.telvetix.alicemagic.common.security.injection.detectors.NativeDetector;

public final class InjectionScanner {

    /**
     * Built once per scanner instance, and its order sets the order of both the results and the
     * encoded findings.
     */
    private final List<InjectionDetector> detectors = List.of(
            new AgentDetector(),
            new ClassScanDetector(),
            new DebugDetector(),
            new BytecodeDetector(),
            new NativeDetector()
    );

    /**
     * Returns one result per detector in list order, so the later stages never see a missing
     * entry.
     */
    public List<InjectionScanResult> runAll() {
        List<InjectionScanResult> results = new ArrayList<>();
        for (InjectionDetector detector : detectors) {
            try {
                results.add(detector.scan());
            } catch (Exception e) {
                // A check that failed is reported as such, not passed off as clean.
                results.add(InjectionScanResult.threat(detector.id(), List.of("error:" + e.getClass().getSimpleName())));
            }
        }
        return results;
    }

    public boolean hasThreats(List<InjectionScanResult> results) {
        return results.stream().anyMatch(InjectionScanResult::threatFound);
    }

    /**
     * Prefixes each finding with its detector id and joins them with semicolons. For example,
     * findings x and y from detector d give "d:x;d:y".
     */
    public String encodeFindings(List<InjectionScanResult> results) {
        List<String> threats = results.stream()
                .filter(InjectionScanResult::threatFound)
                .flatMap(r -> r.findings().stream()
                        .map(f -> r.detectorId() + ":" + f))
                .collect(Collectors.toList());
        // The result is CLEAN when no detector reports a threat. A threat result whose findings
        // list is empty also contributes nothing.
        return threats.isEmpty() ? "CLEAN" : String.join(";", threats);
    }
}
