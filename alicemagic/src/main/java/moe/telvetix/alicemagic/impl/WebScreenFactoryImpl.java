/*
 * Opens web pages either inside the game, in a WebScreen rendered through MCEF, or in the
 * operating system's browser. openInGame runs its work on the client thread through execute. It
 * falls back to the external browser when MCEF is not initialized, or when building or showing the
 * screen throws.
 */
package moe.telvetix.alicemagic.impl;

import com.cinemamod.mcef.MCEF;

import java.net.URI;

import moe.telvetix.alicemagic.common.api.WebScreenFactory;
import moe.telvetix.alicemagic.screen.WebScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

public class WebScreenFactoryImpl implements WebScreenFactory {

    private final Minecraft client = Minecraft.getInstance();

    @Override
    public boolean isMcefAvailable() {
        try {
            // Catching Throwable also covers the MCEF classes being absent, which fails with a
            // linkage error rather than an exception.
            return MCEF.isInitialized();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isOnWebScreen() {
        // Any open screen whose fully qualified class name contains the text WebScreen counts.
        return client.screen != null
                && client.screen.getClass().getName().contains("WebScreen");
    }

    @Override
    public void openInGame(String url) {
        client.execute(() -> {
            try {
                if (!isMcefAvailable()) {
                    openExternalBrowser(url);
                    return;
                }
                client.setScreen(new WebScreen(url));
            } catch (Throwable t) {
                openExternalBrowser(url);
            }
        });
    }

    @Override
    public void openExternalBrowser(String url) {
        try {
            Util.getPlatform().openUri(URI.create(url));
        } catch (Throwable ignored) {
        }
    }
}
