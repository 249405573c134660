package moe.telvetix.alicemagic.common.api;

/**
 * Loader-agnostic flag for the anti-fullbright feature. The core writes this from the
 * CONFIG packet handler and clears it while no player is present.
 */
public final class AntiFullbrightFlag {
    /**
     * Volatile so writes from the core's handlers are seen by readers on other threads.
     */
    public static volatile boolean enabled = false;

    private AntiFullbrightFlag() {}
}
