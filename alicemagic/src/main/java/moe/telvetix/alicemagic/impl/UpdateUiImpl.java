/*
 * Shows an update prompt once on the title screen and runs the download behind a small state
 * machine. scheduleUpdateScreen stores one pending screen in a static field; the title-screen
 * listener, registered separately, switches to it on the first title screen init after scheduling
 * and sets a static flag so it does not appear again in that session. The screen's state goes from
 * 0 (offer) to 1 (downloading), then to 2 (done) or 3 (failed), with the download on a background
 * thread and widget rebuilds posted back to the client thread.
 */
package moe.telvetix.alicemagic.impl;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import moe.telvetix.alicemagic.common.api.UpdateUi;
import moe.telvetix.alicemagic.common.update.UpdateChecker;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public class UpdateUiImpl implements UpdateUi {

    /**
     * Static, so only the most recently scheduled screen is kept.
     */
    private static UpdateScreen pendingUpdateScreen = null;
    /**
     * Once set, later scheduled screens are never shown.
     */
    private static boolean hasShownUpdate = false;

    @Override
    public void registerTitleScreenListener() {
        // Fires after every screen init, so a screen scheduled after the title screen first
        // appeared is shown the next time a title screen is initialized.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen
                    && pendingUpdateScreen != null
                    && !hasShownUpdate) {
                client.setScreen(pendingUpdateScreen);
                hasShownUpdate = true;
            }
        });
    }

    @Override
    public void scheduleUpdateScreen(String url, String fileName, String currentVersion, String newVersion, String expectedHash) {
        pendingUpdateScreen = new UpdateScreen(url, fileName, currentVersion, newVersion, expectedHash);
    }

    public static class UpdateScreen extends Screen {
        private final String url;
        private final String fileName;
        private final String currentVersion;
        private final String newVersion;
        private final String expectedHash;

        /**
         * 0 offering, 1 downloading, 2 finished, 3 failed; volatile because the download thread
         * writes it while the render thread reads it.
         */
        private volatile int state = 0;
        /**
         * Treated as a fraction: 0.5 fills 100 of the 200-pixel bar and shows 50%.
         */
        private volatile float progress = 0f;
        private volatile String failReason = "";

        protected UpdateScreen(String url, String fileName, String currentVersion, String newVersion, String expectedHash) {
            super(Component.literal("AliceMagic Update"));
            this.url = url;
            this.fileName = fileName;
            this.currentVersion = currentVersion;
            this.newVersion = newVersion;
            this.expectedHash = expectedHash;
        }

        @Override
        protected void init() {
            super.init();
            // Widgets are cleared because init reruns on every state change; state 1 adds no
            // buttons, so nothing can be clicked during a download.
            this.clearWidgets();
            int centerX = this.width / 2;
            int centerY = this.height / 2;

            if (state == 0) {
                this.addRenderableWidget(Button.builder(Component.literal("Download Update v" + newVersion), b -> startDownload())
                        .bounds(centerX - 100, centerY + 20, 200, 20).build());

                this.addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> this.onClose())
                        .bounds(centerX - 100, centerY + 45, 200, 20).build());
            } else if (state == 2) {
                this.addRenderableWidget(Button.builder(Component.literal("Restart Game Now"), b -> Minecraft.getInstance().stop())
                        .bounds(centerX - 100, centerY + 20, 200, 20).build());
            } else if (state == 3) {
                this.addRenderableWidget(Button.builder(Component.literal("Close"), b -> this.onClose())
                        .bounds(centerX - 50, centerY + 20, 100, 20).build());
            }
        }

        private void startDownload() {
            // State becomes 1 and the buttons are rebuilt before the async task starts, so another
            // click cannot start a second download.
            state = 1;
            updateUI();

            // Runs on the common ForkJoin pool; the downloader writes into the game's mods folder,
            // reports progress through the callback and fills fail with a reason on error.
            CompletableFuture.runAsync(() -> {
                StringBuilder fail = new StringBuilder();
                Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
                UpdateChecker.DownloadResult result = UpdateChecker.download(url, fileName, expectedHash, modsDir, p -> progress = p, fail);
                switch (result) {
                    case SUCCESS -> {
                        state = 2;
                        updateUI();
                    }
                    case HASH_MISMATCH -> {
                        failReason = "Hash Mismatch!";
                        state = 3;
                        updateUI();
                    }
                    case ERROR -> {
                        failReason = fail.toString();
                        state = 3;
                        updateUI();
                    }
                    // Any other result also ends in the failed state, with the reason "unknown".
                    default -> {
                        failReason = "unknown";
                        state = 3;
                        updateUI();
                    }
                }
            });
        }

        /**
         * Posts the widget rebuild to the client thread at the current GUI-scaled size, because it
         * is also called from the download thread.
         */
        private void updateUI() {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.getWindow() != null) {
                client.execute(() -> init(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight()));
            }
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
            context.fill(0, 0, this.width, this.height, 0xCC000000);

            Font font = Minecraft.getInstance().font;
            int centerX = this.width / 2;
            int centerY = this.height / 2;

            context.centeredText(font, "Alice Magic Mod Updater", centerX, centerY - 80, 0xFFFFD700);

            if (state == 0) {
                context.centeredText(font, "New Update Available!", centerX, centerY - 40, 0xFF00FF00);
                context.centeredText(font, "Current: v" + currentVersion + " -> New: v" + newVersion, centerX, centerY - 20, 0xFFFFFFFF);

            } else if (state == 1) {
                context.centeredText(font, "Downloading...", centerX, centerY - 20, 0xFFAAAAAA);

                int barWidth = 200;
                int barHeight = 6;
                int barX = centerX - barWidth / 2;
                int barY = centerY + 10;

                context.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF404040);
                // The cast truncates: progress 0.337 fills 67 of 200 pixels, while the label
                // rounds to 34%.
                int filledWidth = (int) (barWidth * progress);
                context.fill(barX, barY, barX + filledWidth, barY + barHeight, 0xFF55FF55);

                String percent = String.format("%.0f%%", progress * 100);
                context.centeredText(font, percent, centerX, barY + 12, 0xFFFFFFFF);

            } else if (state == 2) {
                context.centeredText(font, "Update Complete!", centerX, centerY - 40, 0xFF55FF55);
                context.centeredText(font, "Please Restart the Game", centerX, centerY - 20, 0xFFFFFFFF);

            } else if (state == 3) {
                context.centeredText(font, "Update Failed!", centerX, centerY - 40, 0xFFFF5555);
                context.centeredText(font, "Error: " + failReason, centerX, centerY - 20, 0xFFAAAAAA);
            }

            // super draws the buttons after the text, so they sit above the dark overlay.
            super.extractRenderState(context, mouseX, mouseY, delta);
        }

        /**
         * Escape closes the screen only while offering or after a failure; during a download or
         * after success it is ignored.
         */
        @Override
        public boolean shouldCloseOnEsc() { return state == 0 || state == 3; }

        @Override
        public void onClose() {
            // After a successful download the screen cannot be closed, which leaves Restart Game
            // Now as the only button.
            if (state == 2) return;
            super.onClose();
        }
    }
}
