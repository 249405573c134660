/*
 * Gives the core client-thread scheduling, player presence, version and path lookups, the loaded
 * mod list and translation without tying it to a particular mod loader.
 */
package moe.telvetix.alicemagic.common.api;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Loader-agnostic view of the Minecraft client, threaded through AliceMagicCore.
 */
public interface McClientAdapter {
    /**
     * The core runs every outgoing payload send through this so it reaches the client thread.
     */
    void execute(Runnable task);

    boolean hasPlayer();

    String gameVersion();

    String modVersion();

    Path gameDir();

    Path modJarPath();

    boolean isModLoaded(String modId);

    Collection<ModEntry> allMods();

    String translate(String key, Object... args);

    void scheduleStop();

    record ModEntry(String id, String version) {
    }
}
