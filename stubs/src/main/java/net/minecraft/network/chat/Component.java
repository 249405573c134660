// Stand-in for Minecraft's text component, which can't be had here: literal or translated text
// with a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Holds one literal text or one translation key with its arguments, and no child components, so
 * unlike the game's components nothing can be appended.
 */
public class Component implements FormattedText {
    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    @Override
    public String getString() {
        return key == null ? text : Language.format(key, args);
    }

    public Style getStyle() {
        return style;
    }

    public Component withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public Component withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }
}
