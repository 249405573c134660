package moe.telvetix.alicemagic.impl;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import moe.telvetix.alicemagic.common.api.KeyBindings;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public class KeyBindingsImpl implements KeyBindings {

    private static final KeyMapping.Category CATEGORY =
        KeyMapping.Category.register(Identifier.fromNamespaceAndPath("alice-magic", "mods"));

    /**
     * Keyed by the caller's id. Registering the same id again replaces the lookup entry.
     */
    private final Map<String, KeyMapping> map = new HashMap<>();

    @Override
    public void register(String id, String translationKey, int glfwKeyCode) {
        KeyMapping kb = new KeyMapping(translationKey, InputConstants.Type.KEYSYM, glfwKeyCode, CATEGORY);
        map.put(id, KeyMappingHelper.registerKeyMapping(kb));
    }

    @Override
    public boolean wasPressed(String id) {
        KeyMapping kb = map.get(id);
        // Consumes one queued press per call. An unknown id reads as not pressed.
        return kb != null && kb.consumeClick();
    }

    @Override
    public void drainPresses(String id) {
        KeyMapping kb = map.get(id);
        if (kb == null) return;
        // Discards every queued press so none fires on a later check.
        while (kb.consumeClick()) {}
    }
}
