/*
 * Exposes the running Minecraft client and Fabric Loader data to the core through plain Java
 * types, so the core needs no game classes. Mod lookups all use the alice-magic ID, and work that
 * needs the client thread can be routed through execute.
 */
package moe.telvetix.alicemagic.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import moe.telvetix.alicemagic.common.api.McClientAdapter;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class McClientAdapterImpl implements McClientAdapter {

    private static final String MOD_ID = "alice-magic";

    private final Minecraft client = Minecraft.getInstance();

    @Override
    public void execute(Runnable task) {
        client.execute(task);
    }

    @Override
    public boolean hasPlayer() {
        return client.player != null;
    }

    @Override
    public String gameVersion() {
        return client.getLaunchedVersion();
    }

    @Override
    public String modVersion() {
        // Falls back to "unknown" when no mod container for alice-magic is found.
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path modJarPath() {
        Optional<ModContainer> c = FabricLoader.getInstance().getModContainer(MOD_ID);
        if (c.isEmpty()) return null;
        // Returns the first origin path of the mod, and null when the container is missing.
        return c.get().getOrigin().getPaths().get(0);
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Collection<ModEntry> allMods() {
        Collection<ModEntry> out = new ArrayList<>();
        for (ModContainer m : FabricLoader.getInstance().getAllMods()) {
            // Each loaded mod becomes an ID and human-readable version pair in a new list built on
            // every call.
            out.add(new ModEntry(m.getMetadata().getId(),
                    m.getMetadata().getVersion().getFriendlyString()));
        }
        return out;
    }

    @Override
    public String translate(String key, Object... args) {
        // With no args the key is translated without format arguments; otherwise args fill the
        // translation's placeholders, and the resolved text in the current language is returned.
        return args.length == 0
                ? Component.translatable(key).getString()
                : Component.translatable(key, args).getString();
    }

    @Override
    public void scheduleStop() {
        // Calls the client's stop, which shuts the game down.
        client.stop();
    }
}
