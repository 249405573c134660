package moe.telvetix.alicemagic.common.api;

/**
 * Loader-agnostic gateway to opening a URL either in-game via the MCEF mod or
 * externally via the system browser.
 */
public interface WebScreenFactory {
    boolean isMcefAvailable();

    /**
     * The core ignores OPENURL while this is true, so pages do not stack.
     */
    boolean isOnWebScreen();

    void openInGame(String url);

    void openExternalBrowser(String url);
}
