package moe.telvetix.alicemagic.common.api;

/**
 * Loader-agnostic update-check screen. The loader implements these; UpdateChecker
 * receives an instance.
 */
public interface UpdateUi {
    /** Wires a hook so the update screen is scheduled when the title screen loads. */
    void registerTitleScreenListener();

    /** Schedules the update screen to open (loader-specific). */
    void scheduleUpdateScreen(String url, String fileName, String currentVersion, String newVersion,
                              String expectedHash);
}
