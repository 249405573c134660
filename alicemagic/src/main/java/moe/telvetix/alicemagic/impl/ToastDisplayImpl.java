/*
 * Queues a custom toast on the client thread for each show call, falling back to a chat line when
 * queuing fails.
 */
package moe.telvetix.alicemagic.impl;

import moe.telvetix.alicemagic.common.api.ToastDisplay;
import moe.telvetix.alicemagic.toast.AliceMagicToastImpl;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Renders {@link AliceMagicToastImpl} into the toast manager. */
public class ToastDisplayImpl implements ToastDisplay {

    private final Minecraft client = Minecraft.getInstance();

    @Override
    public void show(Kind kind, String title, String message) {
        // Only failures thrown while queuing the task are caught here, not errors raised later
        // inside addToast on the client thread. The fallback writes a yellow chat line and only
        // when a player exists.
        try {
            client.execute(() ->
                client.getToastManager().addToast(new AliceMagicToastImpl(kind, title, message)));
        } catch (Throwable t) {
            client.execute(() -> {
                if (client.player != null) {
                    client.player.sendSystemMessage(
                        Component.literal("[AliceMagic] " + title + " - " + message)
                            .withStyle(ChatFormatting.YELLOW));
                }
            });
        }
    }
}
