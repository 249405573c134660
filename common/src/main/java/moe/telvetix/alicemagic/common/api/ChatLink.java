package moe.telvetix.alicemagic.common.api;

/**
 * Loader-agnostic access to chat with clickable links, used for diagnostic messages the
 * player should act on (e.g. "MCEF missing" with download + open-URL links).
 */
public interface ChatLink {
    /**
     * Takes a translation key rather than literal text. The core sends this line before the
     * clickable links.
     */
    void sendError(String translationKey);

    /** Sends a clickable link with a translated label and hover text. */
    void sendClickableUrl(String labelTranslationKey, String url, String hoverTranslationKey, boolean gold);
}
