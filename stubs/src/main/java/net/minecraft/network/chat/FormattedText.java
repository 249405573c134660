// Stand-in for Minecraft's formatted text, which can't be had here.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
