/*
 * Wires loader-supplied adapters into one client-side controller. init stores them, registers
 * three key bindings, starts background jar hashing and the injection scheduler, subscribes the
 * tick, chat, disconnect and payload handlers, and then runs update cleanup and the update check.
 * Server payloads drive mod-list replies, on-demand injection checks, URL opening, toasts and the
 * anti-fullbright flag, while key presses become signed actions. Every outgoing send is marshalled
 * back to the client thread through mc.execute, and timestamp fields throttle actions, URL opens
 * and kick toasts.
 */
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
import moe.telvetix.alicemagic.common.security.injection.InjectionScanner;
import moe.telvetix.alicemagic.common.security.injection.InjectionScheduler;
import moe.telvetix.alicemagic.common.update.UpdateChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AliceMagicCore {

    public static final Logger LOGGER = LoggerFactory.getLogger("AliceMagicClient");
    public static final String MOD_ID = "alice-magic";

    /**
     * Cooldowns and intervals are in milliseconds and compared against System.currentTimeMillis().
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
    public AntiFullbrightCallback antiFullbrightCallback;

    private long lastActionTime = 0;
    private long lastUrlOpenTime = 0;
    /**
     * Shared by chat and disconnect handling, so a kick toast shown from chat suppresses the
     * disconnect toast for the same kick within three seconds.
     */
    private long lastKickToastTime = 0;
    public long lastPackCheck = 0;
    public volatile boolean packReloading = false;
    private InjectionScheduler injectionScheduler;

    public void init(McClientAdapter mc,
                     ToastDisplay toast,
                     WebScreenFactory web,
                     KeyBindings keys,
                     ClientEvents events,
                     ChatLink chat,
                     UpdateUi updateUi,
                     AntiFullbrightCallback fullbrightCb) {
        this.mc = mc;
        this.toast = toast;
        this.web = web;
        this.keys = keys;
        this.events = events;
        this.chat = chat;
        this.updateUi = updateUi;
        this.antiFullbrightCallback = fullbrightCb;

        // Called before anything else in init, ahead of the async hashing and the first signing.
        SecurityCore.key();

        // GLFW key codes: Z, M, I
        keys.register(KEY_CRAWL, "key.alicemagic.crawl", 90);
        keys.register(KEY_MAPS, "key.alicemagic.maps", 77);
        keys.register(KEY_WARP, "key.alicemagic.warp", 73);

        // Hashing runs off the calling thread, so SecurityCore.hash() may still be null when the
        // first mod-list request or key action arrives.
        CompletableFuture.runAsync(this::initSecurityCore);

        InjectionScanner injScanner = new InjectionScanner();
        injectionScheduler = new InjectionScheduler(injScanner, this::transmitSilently);
        injectionScheduler.start();

        // Handlers are subscribed only after the key bindings and scheduler exist, so the first
        // tick or payload already finds them.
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

    private void handleTick() {
        if (!mc.hasPlayer()) {
            // Clearing the flag whenever no player is present means the server must resend the
            // FULLBRIGHT config after each join.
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

    private void handleKey(String id, long now) {
        // A press inside the cooldown is dropped rather than delayed. For example, a send at 1000
        // blocks a press at 1150 (150 ≤ 200), but a press at 1201 is sent.
        if (keys.wasPressed(id)) {
            if (now - lastActionTime > ACTION_COOLDOWN) {
                lastActionTime = now;
                sendAction(id);
            }
            // Queued presses are drained even when throttled, so a burst of presses yields at most
            // one action.
            keys.drainPresses(id);
        }
    }

    private void handleChatMessage(String message) {
        if (message == null || message.isEmpty()) return;
        long now = System.currentTimeMillis();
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
        // The separators are tried in order and the first one found after "kicked from" wins. For
        // example, "Kicked from lobby: blacklisted mod" has no ". [", ": [" or ". ", so ": "
        // yields "blacklisted mod".
        if (lower.contains("kicked from")) {
            for (String sep : new String[]{". [", ": [", ". ", ": "}) {
                int kickedIdx = lower.indexOf("kicked from");
                // The lowercase copy supplies the index, but the substring is cut from the
                // original message to keep its casing.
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

    private void handleDisconnect(String reason) {
        long now = System.currentTimeMillis();
        if (now - lastKickToastTime < KICK_TOAST_COOLDOWN) return;
        // A null or blank reason is replaced by a translated fallback so a toast is still shown.
        if (reason == null || reason.isBlank()) {
            reason = mc.translate("alicemagic.toast.disconnected");
        }
        lastKickToastTime = now;
        String[] t = KickReasonMapper.mapReasonToToast(reason, mc);
        toast.show(t[0], t[1]);
    }

    private void handlePayload(String msg) {
        if (msg.startsWith("REQ_MODS::")) {
            // Each prefix is checked with startsWith, and the substring offset equals the prefix
            // length. Messages with no known prefix are ignored.
            sendModList(msg.substring(10));
        } else if (msg.startsWith("REQ_INJECT_CHECK::")) {
            String token = msg.substring(18);
            if (injectionScheduler != null) injectionScheduler.triggerOnDemand(token);
        } else if (msg.startsWith("OPENURL::")) {
            openUrl(msg.substring(9));
        } else if (msg.startsWith("TOAST::")) {
            // The split limit of 3 keeps any further "::" inside the message text. For example,
            // "TOAST::Title::a::b" gives the title "Title" and the message "a::b".
            String[] parts = msg.split("::", 3);
            if (parts.length >= 3) toast.show(parts[1], parts[2]);
        } else if (msg.startsWith("CONFIG::")) {
            handleConfig(msg.substring(8));
        }
    }

    private void handleConfig(String config) {
        if (config.startsWith("FULLBRIGHT::")) {
            // Only the exact, case-sensitive value "ON" enables the flag. "on" or any other value
            // disables it.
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
                // Entries become id_version and are sorted before joining, so the signed list does
                // not depend on the collection's iteration order.
                String modListRaw = mods.stream()
                        .map(m -> m.id() + "_" + m.version())
                        .sorted()
                        .collect(Collectors.joining(";"));
                // The signed string includes the hash and the server token, but the transmitted
                // payload carries only the mods, count, signature and core count, and uses
                // single-colon separators.
                String rawData = "MODS::" + modListRaw
                        + "::" + realCount
                        + "::" + SecurityCore.hash()
                        + "::" + SecurityCore.HW_CORES
                        + "::" + token;
                String sig = SecurityCore.hmac(SecurityCore.key(), rawData);
                String finalPayload = "MODS:" + modListRaw
                        + ":" + realCount
                        + ":" + sig
                        + ":" + SecurityCore.HW_CORES;
                transmit(finalPayload);
            } catch (Exception e) {
                LOGGER.error("Failed to send mod list", e);
                toast.show(mc.translate("alicemagic.toast.connection.title"), mc.translate("alicemagic.toast.verification_failed"));
            }
        });
    }

    private void sendAction(String action) {
        // Unlike the mod-list reply, an action is abandoned outright when verifyCaller fails or
        // the hash is not ready yet, and failures are swallowed without a toast.
        if (!SecurityCore.verifyCaller()) return;
        CompletableFuture.runAsync(() -> {
            try {
                if (SecurityCore.hash() == null) return;
                String rawData = action + "::" + SecurityCore.hash() + "::" + SecurityCore.HW_CORES;
                String sig = SecurityCore.hmac(SecurityCore.key(), rawData);
                transmit(action + ":" + sig + ":" + SecurityCore.HW_CORES);
            } catch (Exception ignored) {}
        });
    }

    private void openUrl(String url) {
        if (!isWebUrl(url)) {
            LOGGER.warn("[AliceMagic] Ignoring OPENURL with unsupported URL: {}", url);
            return;
        }
        long now = System.currentTimeMillis();
        // The timer is updated only when the page actually opens in-game, so the MCEF-missing chat
        // messages repeat for every request.
        if (now - lastUrlOpenTime < URL_COOLDOWN) return;
        if (web.isOnWebScreen()) return;
        if (mc.isModLoaded("mcef") && web.isMcefAvailable()) {
            lastUrlOpenTime = now;
            web.openInGame(url);
        } else {
            String mcefDownloadUrl = "https://modrinth.com/mod/mcef-keksuccino";
            chat.sendError("alicemagic.chat.mcef_missing");
            chat.sendClickableUrl("alicemagic.chat.target_url", url, "alicemagic.chat.click_open_url", false);
            chat.sendClickableUrl("alicemagic.chat.download_mcef", mcefDownloadUrl, "alicemagic.chat.download_mcef_hover", true);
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
        transmit(data, true);
    }

    /**
     * Used by the injection scheduler, so its reports never raise a channel-unavailable toast.
     */
    private void transmitSilently(String data) {
        transmit(data, false);
    }

    private void transmit(String data, boolean warnOnFailure) {
        mc.execute(() -> {
            // The channel is checked on the client thread at send time rather than when the send
            // was requested.
            if (events.canSendPayload()) {
                events.sendPayload(data);
            } else if (warnOnFailure) {
                toast.show(mc.translate("alicemagic.toast.connection.title"), mc.translate("alicemagic.toast.channel_unavailable"));
            }
        });
    }

    private void initSecurityCore() {
        try {
            Path p = mc.modJarPath();
            if (p == null) {
                // Marker strings are stored in place of a digest so that waiters in sendModList
                // stop polling instead of waiting out the full timeout.
                SecurityCore.setHash("ID_MISMATCH");
                return;
            }
            SecurityCore.setHash(SecurityCore.computeJarSha512(p));
        } catch (Exception e) {
            SecurityCore.setHash("ERROR");
        }
    }

    /**
     * Invoked every tick while the flag is enabled and a player exists, with the current time and
     * the 5000 ms interval. Any throttling against that interval is left to the implementation.
     */
    @FunctionalInterface
    public interface AntiFullbrightCallback {
        void check(long now, long intervalMs);
    }
}
