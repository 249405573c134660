// Stand-in for Minecraft's mouse button event, which can't be had here.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
