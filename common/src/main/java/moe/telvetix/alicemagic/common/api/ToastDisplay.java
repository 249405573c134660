package moe.telvetix.alicemagic.common.api;

/**
 * Loader-agnostic player-facing notification.
 * Callers classify the message by intent (kind) so each loader can map to its native toast system.
 */
public interface ToastDisplay {
    enum Kind {
        INFO,
        SUCCESS,
        WARNING,
        ERROR,
        SECURITY,
        VERIFICATION
    }

    void show(Kind kind, String title, String message);

    /** Shows a toast, classifying the kind from the title + message text. */
    default void show(String title, String message) {
        show(detect(title, message), title, message);
    }

    /**
     * Classifies a toast message into a Kind by keyword.
     */
    static Kind detect(String title, String message) {
        // A null title or message counts as empty, so classification never throws.
        String t = (title == null ? "" : title).toLowerCase();
        String m = (message == null ? "" : message).toLowerCase();
        // The space keeps the end of the title and the start of the message from forming a keyword
        // together.
        String c = t + " " + m;
        // Checks run in priority order SECURITY, VERIFICATION, ERROR, SUCCESS, WARNING. For
        // example, "verification failed" is VERIFICATION and "security timeout" is SECURITY.
        if (c.contains("security") || c.contains("tampered") || c.contains("invalid mod signature")
                || c.contains("blacklisted") || c.contains("blocked mod") || c.contains("not allowed")) {
            return Kind.SECURITY;
        }
        if (c.contains("verification") || c.contains("timeout") || c.contains("session expired")
                || c.contains("integrity") || c.contains("invalid data") || c.contains("mod count")
                || c.contains("mod list")) {
            return Kind.VERIFICATION;
        }
        if (c.contains("error") || c.contains("failed")) {
            return Kind.ERROR;
        }
        if (c.contains("success") || c.contains("verified") || c.contains("complete")) {
            return Kind.SUCCESS;
        }
        if (c.contains("warning") || c.contains("caution")) {
            return Kind.WARNING;
        }
        return Kind.INFO;
    }
}
