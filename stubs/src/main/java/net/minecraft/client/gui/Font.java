// Stand-in for Minecraft's font, which can't be had here: 6 pixels a character, 9 a line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Every character counts as 6 pixels here, whereas the game's font adds up each glyph's own
     * width, so wrapping and centring come out differently.
     */
    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /** Wraps at spaces; a word wider than the line is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            while (word.length() > perLine) {
                if (line.length() > 0) lines.add(seq(line));
                lines.add(seq(new StringBuilder(word.substring(0, perLine))));
                line.setLength(0);
                word = word.substring(perLine);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(seq(line));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(seq(line));
        return lines;
    }

    private static FormattedCharSequence seq(StringBuilder line) {
        String text = line.toString();
        return () -> text;
    }
}
