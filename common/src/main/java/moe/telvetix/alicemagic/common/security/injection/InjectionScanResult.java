/*
 * Immutable outcome of one detector run, normally built through the clean and threat factories.
 */
package moe.telvetix.alicemagic.common.security.injection;

import java.util.List;

public record InjectionScanResult(String detectorId, boolean threatFound, List<String> findings) {
    public static InjectionScanResult clean(String detectorId) {
        return new InjectionScanResult(detectorId, false, List.of());
    }

    /**
     * Copies the findings so later changes to the caller's list cannot alter this result.
     */
    public static InjectionScanResult threat(String detectorId, List<String> findings) {
        return new InjectionScanResult(detectorId, true, List.copyOf(findings));
    }
}
