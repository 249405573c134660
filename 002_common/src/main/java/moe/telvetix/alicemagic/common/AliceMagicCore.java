package moe.telvetix.alicemagic.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import moe.telvetix.alicemagic.common.api.AntiFullbrightFlag;
import moe.telvetix.alicemagic.common.api.ChatLink;
import moe.telvetix.alicemagic.common.api.ClientEvents;
import moe.telvetix.alicemagic.common.api.KeyBindings;
import moe.telvetix.alicemagic.common.api.McClientAdapter;
import moe.telvetix.alicemagic.common.api.ToastDisplay;
import moe.telvetix.alicemagic.common.api.UpdateUi;
import moe.telvetix.alicemagic.common.api.WebScreenFactory;
import moe.telvetix.alicemagic.common.kick.KickReasonMapper;
import moe.telvetix.alicemagic.common.security.SecurityCore;
import moe.telvetix.alicemagic.common.update.UpdateChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-agnostic core of the AliceMagic client. Holds all state and logic; every
 * loader/MC-specific capability is reached through the api.* interfaces it receives
 * in init().
 */
public final class AliceMagicCore {

    public static final Logger LOGGER = LoggerFactory.getLogger("AliceMagicClient");
    public static final String MOD_ID = "alice-magic";

    /**
     * All cooldowns and intervals are in milliseconds and are compared against differences of
     * System.currentTimeMillis().
     */
    private static final long ACTION_COOLDOWN = 200L;
    private static final long URL_COOLDOWN = 2000L;
    private static final long KICK_TOAST_COOLDOWN = 3000L;
    private static final long PACK_CHECK_INTERVAL = 5000L;

    public static final String KEY_CRAWL = "crawl";
    public static final String KEY_MAPS = "maps";
    public static final String KEY_WARP = "warp";

    private McClientAdapter mc;
    private ToastDisplay toast;
    private WebScreenFactory web;
    private KeyBindings keys;
    private ClientEvents events;
    private ChatLink chat;
    private UpdateUi updateUi;

    @FunctionalInterface
    public interface AntiFullbrightCallback {
        void check(long now, long intervalMs);
    }

    /**
     * Public and nullable; handleTick skips the check when it is null.
     */
    public AntiFullbrightCallback antiFullbrightCallback;

    private long lastActionTime = 0;
    private long lastUrlOpenTime = 0;
    private long lastKickToastTime = 0;
    public long lastPackCheck = 0;
    public volatile boolean packReloading = false;

    public void init(McClientAdapter mc, ToastDisplay toast, WebScreenFactory web,
                     KeyBindings keys, ClientEvents events, ChatLink chat,
                     UpdateUi updateUi, AntiFullbrightCallback fullbrightCb) {
        this.mc = mc;
        this.toast = toast;
        this.web = web;
        this.keys = keys;
        this.events = events;
        this.chat = chat;
        this.updateUi = updateUi;
        this.antiFullbrightCallback = fullbrightCb;

        SecurityCore.key();

        // GLFW key codes: Z, M, I
        keys.register(KEY_CRAWL, "key.alicemagic.crawl", 90);
        keys.register(KEY_MAPS, "key.alicemagic.maps", 77);
        keys.register(KEY_WARP, "key.alicemagic.warp", 73);

        // The jar hash is computed off-thread. sendModList waits up to about 2.5 s for it, and
        // sendAction sends nothing until it is set.
        CompletableFuture.runAsync(this::initSecurityCore);

        // Handlers are registered after the async hash task starts, so ticks and payloads can
        // arrive before the hash exists.
        events.onTick(this::handleTick);
        events.onChat(this::handleChatMessage);
        events.onDisconnect(this::handleDisconnect);
        events.onPayload(this::handlePayload);

        LOGGER.info("[AliceMagic] Client initialized");
        updateUi.registerTitleScreenListener();
        String currentVersion = mc.modVersion();
        UpdateChecker.cleanupLeftoverFiles(mc.gameDir().resolve("mods"), currentVersion);
        UpdateChecker.checkForUpdate(mc.gameVersion(), currentVersion, updateUi);
    }

    /**
     * Runs every client tick. With no player, anti-fullbright is cleared so a previous server's
     * CONFIG setting does not outlive the session.
     */
    private void handleTick() {
        if (!mc.hasPlayer()) {
            AntiFullbrightFlag.enabled = false;
            return;
        }
        long now = System.currentTimeMillis();
        handleKey(KEY_CRAWL, now);
        handleKey(KEY_MAPS, now);
        handleKey(KEY_WARP, now);
        if (AntiFullbrightFlag.enabled && antiFullbrightCallback != null) {
            antiFullbrightCallback.check(now, PACK_CHECK_INTERVAL);
        }
    }

    /**
     * One cooldown is shared by all three keys, so crawl then warp within 200 ms sends only crawl.
     * Presses are drained either way, so presses queued during the cooldown are dropped instead of
     * replayed on later ticks.
     */
    private void handleKey(String id, long now) {
        if (keys.wasPressed(id)) {
            if (now - lastActionTime > ACTION_COOLDOWN) {
                lastActionTime = now;
                sendAction(id);
            }
            keys.drainPresses(id);
        }
    }

    private void handleChatMessage(String message) {
        if (message == null || message.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The cooldown is checked before parsing, so a burst of kick lines gives at most one toast
        // per 3 s. The timestamp is shared with handleDisconnect, so a chat kick also suppresses
        // the disconnect toast that follows.
        if (now - lastKickToastTime < KICK_TOAST_COOLDOWN) return;
        if (!KickReasonMapper.isAliceMagicMessage(message)) return;
        String lower = message.toLowerCase();
        boolean hasKickKeyword = lower.contains("kicked from")
                || lower.contains("security check failed")
                || lower.contains("security")
                || lower.contains("blacklisted")
                || lower.contains("blocked mod")
                || lower.contains("not allowed")
                || lower.contains("verification")
                || lower.contains("timeout")
                || lower.contains("tampered")
                || lower.contains("invalid")
                || lower.contains("mod detected");
        if (!hasKickKeyword) return;
        String reason = message;
        if (lower.contains("kicked from")) {
            // Bracketed separators are tried first and the search starts at "kicked from". For
            // example, "Kicked from hub: [Tampered] jar" gives "Tampered] jar". With no separator,
            // the whole message is the reason.
            for (String sep : new String[]{". [", ": [", ". ", ": "}) {
                int kickedIdx = lower.indexOf("kicked from");
                int sepIdx = message.indexOf(sep, kickedIdx);
                if (sepIdx >= 0) {
                    reason = message.substring(sepIdx + sep.length()).trim();
                    break;
                }
            }
        }
        lastKickToastTime = now;
        String[] t = KickReasonMapper.mapReasonToToast(reason, mc);
        toast.show(t[0], t[1]);
    }

    /**
     * The reason may be null or blank and then falls back to a translated generic text. The
     * cooldown is shared with chat kicks.
     */
    private void handleDisconnect(String reason) {
        long now = System.currentTimeMillis();
        if (now - lastKickToastTime < KICK_TOAST_COOLDOWN) return;
        if (reason == null || reason.isBlank()) {
            reason = mc.translate("alicemagic.toast.disconnected");
        }
        lastKickToastTime = now;
        String[] t = KickReasonMapper.mapReasonToToast(reason, mc);
        toast.show(t[0], t[1]);
    }

    /**
     * The substring offsets equal the prefix lengths ("REQ_MODS::" 10, "OPENURL::" 9, "CONFIG::"
     * 8) and must change with them. Unknown prefixes are ignored.
     */
    private void handlePayload(String msg) {
        if (msg.startsWith("REQ_MODS::")) {
            sendModList(msg.substring(10));
        } else if (msg.startsWith("OPENURL::")) {
            openUrl(msg.substring(9));
        } else if (msg.startsWith("TOAST::")) {
            // The limit of 3 keeps any "::" inside the message text. A payload with fewer than
            // three parts shows nothing.
            String[] parts = msg.split("::", 3);
            if (parts.length >= 3) toast.show(parts[1], parts[2]);
        } else if (msg.startsWith("CONFIG::")) {
            handleConfig(msg.substring(8));
        }
    }

    private void handleConfig(String config) {
        if (config.startsWith("FULLBRIGHT::")) {
            // "FULLBRIGHT::" is 12 characters. Only an exact "ON" enables; any other value
            // disables.
            AntiFullbrightFlag.enabled = "ON".equals(config.substring(12));
            LOGGER.info("[AliceMagic] Anti-fullbright: {}", AntiFullbrightFlag.enabled ? "enabled" : "disabled");
        }
    }

    private void sendModList(String token) {
        CompletableFuture.runAsync(() -> {
            try {
                int w = 0;
                while (SecurityCore.hash() == null && w++ < 50) Thread.sleep(50);
                if (SecurityCore.hash() == null) SecurityCore.setHash("TIMEOUT");
                Collection<McClientAdapter.ModEntry> mods = mc.allMods();
                int realCount = mods.size();
                // Entries are sorted so the list, and the signature over it, do not depend on
                // loader order.
                String modListRaw = mods.stream()
                        .map(m -> m.id() + "_" + m.version())
                        .sorted()
                        .collect(Collectors.joining(";"));
                // The signed string uses "::" and includes the hash and token. The transmitted
                // string uses ":" and carries neither.
                String rawData = "MODS::" + modListRaw + "::" + realCount + "::" + SecurityCore.hash() + "::" + SecurityCore.HW_CORES + "::" + token;
                String sig = SecurityCore.hmac(SecurityCore.key(), rawData);
                String finalPayload = "MODS:" + modListRaw + ":" + realCount + ":" + sig + ":" + SecurityCore.HW_CORES;
                transmit(finalPayload);
            } catch (Exception e) {
                LOGGER.error("Failed to send mod list", e);
                toast.show(mc.translate("alicemagic.toast.connection.title"),
                        mc.translate("alicemagic.toast.verification_failed"));
            }
        });
    }

    private void sendAction(String action) {
        // The caller check runs on the calling thread before any async work. Exceptions inside are
        // swallowed, so a failed action is silent.
        if (!SecurityCore.verifyCaller()) return;
        CompletableFuture.runAsync(() -> {
            try {
                if (SecurityCore.hash() == null) return;
                String rawData = action + "::" + SecurityCore.hash() + "::" + SecurityCore.HW_CORES;
                String sig = SecurityCore.hmac(SecurityCore.key(), rawData);
                transmit(action + ":" + sig + ":" + SecurityCore.HW_CORES);
            } catch (Exception ignored) {
            }
        });
    }

    private void openUrl(String url) {
        // Only http or https URLs with a non-empty host are accepted.
        if (!isWebUrl(url)) {
            LOGGER.warn("[AliceMagic] Ignoring OPENURL with unsupported URL: {}", url);
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastUrlOpenTime < URL_COOLDOWN) return;
        if (web.isOnWebScreen()) return;
        if (mc.isModLoaded("mcef") && web.isMcefAvailable()) {
            // The cooldown is stamped only when the page opens in game, so the chat fallback is
            // not rate-limited. Nothing opens while a web screen is already shown.
            lastUrlOpenTime = now;
            web.openInGame(url);
        } else {
            String mcefDownloadUrl = "https://modrinth.com/mod/mcef-keksuccino";
            chat.sendError("alicemagic.chat.mcef_missing");
            chat.sendClickableUrl("alicemagic.chat.target_url", url, "alicemagic.chat.click_open_url", false);
            chat.sendClickableUrl("alicemagic.chat.download_mcef", mcefDownloadUrl,
                    "alicemagic.chat.download_mcef_hover", true);
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return scheme != null
                    && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void transmit(String data) {
        // Callers run on CompletableFuture pool threads, so sending is moved to the client thread.
        mc.execute(() -> {
            if (events.canSendPayload()) {
                events.sendPayload(data);
            } else {
                toast.show(mc.translate("alicemagic.toast.connection.title"),
                        mc.translate("alicemagic.toast.channel_unavailable"));
            }
        });
    }

    /**
     * The hash always ends up set, to the jar SHA-512, "ID_MISMATCH" or "ERROR", so waiters in
     * sendModList stop polling.
     */
    private void initSecurityCore() {
        try {
            Path p = mc.modJarPath();
            if (p == null) {
                SecurityCore.setHash("ID_MISMATCH");
                return;
            }
            SecurityCore.setHash(SecurityCore.computeJarSha512(p));
        } catch (Exception e) {
            SecurityCore.setHash("ERROR");
        }
    }
}
