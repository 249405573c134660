package moe.telvetix.alicemagic.common.api;

/**
 * Loader-agnostic subscription points for client-side events that AliceMagic needs:
 * client ticks, chat receipt, disconnect-screen display, incoming plugin payloads,
 * and sending payloads. Each loader implements these with its native hooks and hands
 * the result to the core.
 */
public interface ClientEvents {

    @FunctionalInterface
    interface TickHandler {
        void onTick();
    }

    @FunctionalInterface
    interface ChatHandler {
        void onChatMessage(String plainText);
    }

    @FunctionalInterface
    interface DisconnectHandler {
        /** Disconnect reason text; may be null or blank. */
        void onDisconnectScreen(String disconnectReason);
    }

    @FunctionalInterface
    interface PayloadHandler {
        /** Receives a decoded incoming payload as a string. */
        void onPayload(String utf8Payload);
    }

    /**
     * Each handler is registered exactly once, from AliceMagicCore.init.
     */
    void onTick(TickHandler handler);

    void onChat(ChatHandler handler);

    void onDisconnect(DisconnectHandler handler);

    /**
     * The core calls startsWith on the payload without a null check, so a null payload must not be
     * passed.
     */
    void onPayload(PayloadHandler handler);

    void sendPayload(String utf8Payload);

    /**
     * The core checks this on the client thread right before sendPayload and shows a toast instead
     * when it is false.
     */
    boolean canSendPayload();
}
