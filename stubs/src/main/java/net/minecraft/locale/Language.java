// Stand-in for Minecraft's language table, which can't be had here: the en_us strings of every
// loaded mod.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.FormattedText;

public final class Language {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();

    private Language() {}

    public static void load(Reader json) {
        JsonObject obj = JsonParser.parseReader(json).getAsJsonObject();
        obj.entrySet().forEach(e -> STRINGS.put(e.getKey(), e.getValue().getAsString()));
    }

    /** An unknown key shows as the key itself, as in the game. */
    public static String format(String key, Object... args) {
        String pattern = STRINGS.getOrDefault(key, key);
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof FormattedText t ? t.getString() : args[i];
        }
        try {
            return String.format(pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
