// Stand-in for Minecraft's local player, which can't be had here: chat lines are printed with the
// link they open.
package net.minecraft.client.player;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public void sendSystemMessage(Component message) {
        String line = "[chat] " + message.getString();
        if (message.getStyle().clickEvent() instanceof ClickEvent.OpenUrl open) {
            line += " [link: " + open.uri() + "]";
        }
        System.out.println(line);
    }
}
