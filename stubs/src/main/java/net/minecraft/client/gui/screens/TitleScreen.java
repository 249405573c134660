// Stand-in for Minecraft's title screen, which can't be had here.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        // Only a Quit Game button is built, where the game's title screen also offers
        // singleplayer, multiplayer and options buttons.
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop())
                .bounds(width / 2 - 100, height / 2 + 20, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.centeredText(font, "Minecraft " + minecraft.getLaunchedVersion(), width / 2, height / 2 - 40, 0xFFFFFFFF);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
