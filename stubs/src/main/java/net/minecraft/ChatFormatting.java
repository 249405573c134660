// Stand-in for Minecraft's chat colours and formats, which can't be had here.
package net.minecraft;

public enum ChatFormatting {
    RED, GOLD, GRAY, YELLOW
}
