// Stand-in for Minecraft's key mapping, which can't be had here: a key press queues one click on
// every mapping bound to that GLFW key code.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public Category getCategory() {
        return category;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
