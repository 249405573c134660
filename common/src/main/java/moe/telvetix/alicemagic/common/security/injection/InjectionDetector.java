/*
 * Contract for one named check that yields a single scan result.
 */
package moe.telvetix.alicemagic.common.security.injection;

public interface InjectionDetector {
    String id();
    InjectionScanResult scan();
}
