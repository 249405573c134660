/*
 * Turns a raw disconnect reason into a two-element toast, with the title first and the message
 * second, and takes all translated text from the client adapter. mapReasonToToast drives the flow.
 * It checks the raw reason for the AliceMagic marker, strips that marker and extra whitespace
 * through normalizeReason, and swaps accessibility hint text for the generic disconnect message.
 * It then tests lowercase keywords in a fixed order, and the first match wins. Only the
 * blocked-mod branch pulls a name out of the text, and only that branch and the fallbacks pass
 * their message through trimToastText.
 */
package moe.telvetix.alicemagic.common.kick;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moe.telvetix.alicemagic.common.api.McClientAdapter;

public final class KickReasonMapper {
    /**
     * Case-insensitive; captures dot- or underscore-joined segments after "mod:", so "Blocked mod:
     * xray.client." yields "xray.client", and the final period is dropped because no segment
     * follows it.
     */
    private static final Pattern MOD_PATTERN = Pattern.compile("(?i)mod:\\s*([^\\s.]+(?:[_.][^\\s.]+)*)");

    private KickReasonMapper() {}

    public static boolean isAliceMagicMessage(String reason) {
        if (reason == null) return false;
        String lower = reason.toLowerCase(Locale.ROOT);
        // Matching ignores letter case, so "ALICEMAGIC" anywhere in the text counts as a marked
        // message.
        return lower.contains("[alicemagic]") || lower.contains("[alice-magic]") || lower.contains("alicemagic") || lower.contains("alice-magic");
    }

    public static boolean isUiHintText(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        // Recognises text that reads like screen navigation or narrator help rather than a real
        // reason, so callers can replace it.
        return lower.contains("use mouse cursor")
                || lower.contains("tab button")
                || lower.contains("select element")
                || lower.contains("press tab")
                || lower.contains("narrator");
    }

    public static String trimToastText(String text) {
        if (text == null) return "";
        // Caps the text at 120 characters: a 150-character text becomes its first 117 characters
        // plus "...", exactly 120.
        return text.length() > 120 ? text.substring(0, 117) + "..." : text;
    }

    public static String normalizeReason(String reason, McClientAdapter mc) {
        if (reason == null) return mc.translate("alicemagic.toast.disconnected");
        // Newlines become spaces and the marker forms are removed before trimming, then runs of
        // whitespace collapse to one space, so "[AliceMagic]  Session\nexpired" becomes "Session
        // expired".
        String cleaned = reason
                .replace('\n', ' ')
                .replace("[AliceMagic]", "")
                .replace("[Alice-Magic]", "")
                .replace("AliceMagic", "")
                .replace("Alice-Magic", "")
                .trim()
                .replaceAll("\\s+", " ");
        // A reason that held only the marker ends up empty here and gets the translated generic
        // disconnect message instead.
        return cleaned.isEmpty() ? mc.translate("alicemagic.toast.disconnected") : cleaned;
    }

    public static String extractModName(String reason) {
        if (reason == null) return null;
        Matcher matcher = MOD_PATTERN.matcher(reason);
        // Only the first match is used; no match or null input yields null, which sends the caller
        // to the generic blocked-mod text.
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String[] mapReasonToToast(String reason, McClientAdapter mc) {
        // Taken from the raw reason because normalizeReason strips the very marker this test looks
        // for.
        boolean fromAliceMagic = isAliceMagicMessage(reason);
        String cleaned = normalizeReason(reason, mc);
        // Hint text is replaced before keyword matching, so it never reaches the toast.
        if (isUiHintText(cleaned)) cleaned = mc.translate("alicemagic.toast.disconnected");
        String lower = cleaned.toLowerCase(Locale.ROOT);

        // security
        if (lower.contains("security check failed")
                || lower.contains("invalid mod signature")
                || lower.contains("tampered client")
                || lower.contains("tampered")) {
            return toastPair(mc, "alicemagic.toast.security.title", "alicemagic.toast.security_check_failed");
        }

        // blacklist
        if (lower.contains("blacklisted")
                || lower.contains("blocked mod")
                || lower.contains("not allowed")) {
            // Taken from cleaned rather than lower, so the mod name keeps its original letter
            // case.
            String modName = extractModName(cleaned);
            String msg = modName != null
                    ? mc.translate("alicemagic.toast.blocked_mod", modName)
                    : mc.translate("alicemagic.toast.blocked_mod_generic");
            // Only this branch trims its message, since the message embeds a name of any length.
            return new String[]{mc.translate("alicemagic.toast.security.title"), trimToastText(msg)};
        }

        // timeout
        if (lower.contains("verification timeout") || lower.contains("timeout")) {
            // Order matters: a reason that contains both "timeout" and "session expired" gets the
            // timeout toast, because this test runs first.
            return toastPair(mc, "alicemagic.toast.verification.title", "alicemagic.toast.verification_timeout");
        }

        // session
        if (lower.contains("session expired")) {
            return toastPair(mc, "alicemagic.toast.verification.title", "alicemagic.toast.session_expired");
        }

        // integrity
        if (lower.contains("integrity error") || lower.contains("invalid data") || lower.contains("data error")) {
            return toastPair(mc, "alicemagic.toast.verification.title", "alicemagic.toast.integrity_failed");
        }

        // signature
        if (lower.contains("invalid signature")) {
            return toastPair(mc, "alicemagic.toast.security.title", "alicemagic.toast.invalid_signature");
        }

        // security error
        if (lower.contains("security error")) {
            return toastPair(mc, "alicemagic.toast.security.title", "alicemagic.toast.security_error");
        }

        // mod list
        if (lower.contains("invalid mod count") || lower.contains("empty mod list")) {
            return toastPair(mc, "alicemagic.toast.verification.title", "alicemagic.toast.mod_list_failed");
        }

        // fallback
        if (fromAliceMagic) {
            // Marked reasons keep the literal title "AliceMagic", while unmarked ones get the
            // translated connection-lost title; both show the cleaned reason capped at 120
            // characters.
            return new String[]{"AliceMagic", trimToastText(cleaned)};
        }
        return new String[]{mc.translate("alicemagic.toast.connection_lost.title"), trimToastText(cleaned)};
    }

    private static String[] toastPair(McClientAdapter mc, String titleKey, String msgKey) {
        // Both strings come straight from translation keys and are not trimmed.
        return new String[]{mc.translate(titleKey), mc.translate(msgKey)};
    }
}
