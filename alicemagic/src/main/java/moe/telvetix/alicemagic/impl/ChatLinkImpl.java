/*
 * Sends client-local system messages to the player's chat from translation keys: a red error line,
 * or a styled line whose click opens a URL and whose hover shows a translated hint. Both methods
 * do nothing when there is no player, such as on the title screen.
 */
package moe.telvetix.alicemagic.impl;

import java.net.URI;

import moe.telvetix.alicemagic.common.api.ChatLink;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

public class ChatLinkImpl implements ChatLink {

    private final Minecraft client = Minecraft.getInstance();

    @Override
    public void sendError(String translationKey) {
        if (client.player == null) return;
        client.player.sendSystemMessage(
            Component.translatable(translationKey)
                .withStyle(ChatFormatting.RED));
    }

    @Override
    public void sendClickableUrl(String translationKey, String url, String hoverTranslationKey, boolean gold) {
        if (client.player == null) return;
        // URI.create throws IllegalArgumentException for a malformed url, and nothing in this
        // method catches it.
        ClickEvent click = new ClickEvent.OpenUrl(URI.create(url));
        HoverEvent hover = new HoverEvent.ShowText(Component.translatable(hoverTranslationKey));
        client.player.sendSystemMessage(
            Component.translatable(translationKey, url)
                .withStyle(style -> {
                    style = style.withClickEvent(click).withHoverEvent(hover);
                    // gold gives a bold gold style, otherwise the line is gray and underlined; the
                    // click and hover events are the same either way.
                    return gold
                        ? style.withColor(ChatFormatting.GOLD).withBold(true)
                        : style.withColor(ChatFormatting.GRAY).withUnderlined(true);
                }));
    }
}
