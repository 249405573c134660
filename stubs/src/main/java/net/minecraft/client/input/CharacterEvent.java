// Stand-in for Minecraft's typed-character event, which can't be had here.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
