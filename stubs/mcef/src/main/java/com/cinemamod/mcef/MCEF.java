// Stand-in for the MCEF browser mod, which can't be had here: it is initialized when the loader
// starts this mod, and its browsers print what they are sent.
package com.cinemamod.mcef;

import net.fabricmc.api.ClientModInitializer;

public final class MCEF implements ClientModInitializer {
    private static volatile boolean initialized;

    @Override
    public void onInitializeClient() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static MCEFBrowser createBrowser(String url, boolean transparent) {
        if (!initialized) throw new IllegalStateException("MCEF is not initialized");
        return new MCEFBrowser(url);
    }
}
