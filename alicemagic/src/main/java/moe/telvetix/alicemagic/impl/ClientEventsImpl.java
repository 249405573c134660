/*
 * Bridges Fabric client events and networking to the core's handler interfaces. Tick, chat and
 * payload handlers are registered with Fabric when their on-methods are called, while the
 * disconnect handler is only stored and is invoked from the tick callback, which watches for the
 * disconnected screen appearing. A custom single-string payload type is registered for both
 * directions in the constructor, so construction must happen before payloads are sent or received.
 * Disconnect reasons are read reflectively from the text fields of the screen.
 */
package moe.telvetix.alicemagic.impl;

import java.lang.reflect.Field;
import java.util.Locale;

import moe.telvetix.alicemagic.common.api.ClientEvents;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientEventsImpl implements ClientEvents {

    private static final String MOD_ID = "alice-magic";

    private final Minecraft client = Minecraft.getInstance();
    /**
     * Previous tick's screen state, used to fire the disconnect handler only on the transition
     * onto a disconnected screen rather than on every tick it stays open.
     */
    private boolean wasOnDisconnectedScreen = false;
    /**
     * Null until onDisconnect is called; disconnected screens seen before then are not reported.
     */
    private DisconnectHandler disconnectHandler;

    public ClientEventsImpl() {
        // Registered in both directions because the same payload is sent by sendPayload and
        // received by onPayload.
        PayloadTypeRegistry.serverboundPlay().register(SecurePayload.TYPE, SecurePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SecurePayload.TYPE, SecurePayload.CODEC);
    }

    @Override
    public void onTick(TickHandler handler) {
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            // Disconnect detection runs inside this tick callback, so it only happens once onTick
            // has been called.
            detectDisconnectScreen();
            handler.onTick();
        });
    }

    @Override
    public void onChat(ChatHandler handler) {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) game messages are ignored; only regular game messages and
            // player chat reach the handler, as plain strings.
            if (overlay) return;
            if (message != null) {
                handler.onChatMessage(message.getString());
            }
        });
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            if (message != null) {
                handler.onChatMessage(message.getString());
            }
        });
    }

    @Override
    public void onDisconnect(DisconnectHandler handler) {
        this.disconnectHandler = handler;
    }

    @Override
    public void onPayload(PayloadHandler handler) {
        ClientPlayNetworking.registerGlobalReceiver(SecurePayload.TYPE, (payload, context) -> {
            handler.onPayload(payload.message());
        });
    }

    @Override
    public void sendPayload(String message) {
        ClientPlayNetworking.send(new SecurePayload(message));
    }

    @Override
    public boolean canSendPayload() {
        // False when the connected server has not declared that it accepts this payload type.
        return ClientPlayNetworking.canSend(SecurePayload.TYPE);
    }

    private void detectDisconnectScreen() {
        boolean on = client.screen instanceof DisconnectedScreen;
        if (on && !wasOnDisconnectedScreen && disconnectHandler != null) {
            String reason = extractDisconnectReason(client.screen);
            disconnectHandler.onDisconnectScreen(reason);
        }
        // Updated on every tick even without a handler, so a handler set while the screen is
        // already open fires only the next time the screen appears.
        wasOnDisconnectedScreen = on;
    }

    /**
     * Walks every declared field from the screen's class up to but excluding Object, looking for
     * text components. A text mentioning the mod name, a blacklist or a security check is returned
     * at once; otherwise the longest text other than the generic "connection lost" or
     * "disconnected" is kept, with newlines turned into spaces. Fields that cannot be read are
     * skipped one by one, and null is returned if nothing useful is found or reflection fails.
     */
    private String extractDisconnectReason(Screen screen) {
        try {
            String best = "";
            for (Class<?> clazz = screen.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
                for (Field field : clazz.getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(screen);
                        if (value instanceof Component text) {
                            String str = text.getString();
                            if (str != null && !str.isBlank()) {
                                str = str.replace('\n', ' ').trim();
                                if (!str.isEmpty()) {
                                    String lower = str.toLowerCase(Locale.ROOT);
                                    // Matching uses a lowercased copy, but the string returned
                                    // keeps its original case.
                                    if (lower.contains("alicemagic")
                                            || lower.contains("alice-magic")
                                            || lower.contains("blacklisted")
                                            || lower.contains("security check")) {
                                        return str;
                                    }
                                    if (!"connection lost".equalsIgnoreCase(str)
                                        && !"disconnected".equalsIgnoreCase(str)
                                        && str.length() > best.length()) {
                                        best = str;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            return best.isBlank() ? null : best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Payload on the alice-magic:secure channel, carrying one UTF-8 string.
     */
    public record SecurePayload(String message) implements CustomPacketPayload {
        public static final Type<SecurePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(MOD_ID, "secure"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SecurePayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SecurePayload::message, SecurePayload::new);

        @Override
        public Type<SecurePayload> type() { return TYPE; }
    }
}
