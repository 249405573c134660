// Stand-in for Minecraft's GUI drawing, which can't be had here: it records the text drawn and,
// for a screenshot, paints into an image.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final List<String> texts = new ArrayList<>();

    /** With a null Graphics2D only the text is recorded. */
    public GuiGraphicsExtractor(Graphics2D g) {
        this.g = g;
        if (g != null) g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
    }

    public List<String> texts() {
        return texts;
    }

    public void translate(int x, int y) {
        if (g != null) g.translate(x, y);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (g == null || (color >>> 24) == 0) return;
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        if (g == null || (color >>> 24) == 0) return;
        if (shadow) {
            g.setColor(new Color(0x3F3F3F | (color & 0xFF000000), true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 7);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** There is no renderer here, so a texture shows as a plain light panel. */
    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        fill(x, y, x + width, y + height, 0xFFF0F0F0);
    }
}
