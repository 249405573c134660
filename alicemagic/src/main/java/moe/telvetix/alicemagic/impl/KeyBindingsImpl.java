/*
 * Registers keyboard mappings under one shared alice-magic category and lets callers poll them by
 * their own string IDs instead of holding KeyMapping objects.
 */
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
     * Keyed by caller ID; registering the same ID again replaces the earlier entry in this map.
     */
    private final Map<String, KeyMapping> mappings = new HashMap<>();

    @Override
    public void register(String id, String translationKey, int glfwKeyCode) {
        KeyMapping mapping = new KeyMapping(translationKey, InputConstants.Type.KEYSYM, glfwKeyCode, CATEGORY);
        mappings.put(id, KeyMappingHelper.registerKeyMapping(mapping));
    }

    @Override
    public boolean wasPressed(String id) {
        KeyMapping mapping = mappings.get(id);
        // Consumes at most one queued press per call and is false for unknown IDs, so callers loop
        // to handle several presses.
        return mapping != null && mapping.consumeClick();
    }

    @Override
    public void drainPresses(String id) {
        KeyMapping mapping = mappings.get(id);
        if (mapping == null) return;
        // Discards all queued presses, so presses made while the caller ignored the key do not
        // fire later.
        while (mapping.consumeClick()) {}
    }
}
