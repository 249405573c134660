// Stand-in for Minecraft's laid-out line of text, which can't be had here.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
