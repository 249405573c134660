// Stand-in for Minecraft's disconnected screen, which can't be had here: it holds the server's
// reason as a text field.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        // The label is a fixed English literal, where the game's disconnected screen uses a
        // translated string.
        addRenderableWidget(Button.builder(Component.literal("Back to Title Screen"), b -> minecraft.setScreen(parent))
                .bounds(width / 2 - 100, height / 2 + 30, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.centeredText(font, title.getString(), width / 2, height / 2 - 30, 0xFFAAAAAA);
        context.centeredText(font, reason.getString(), width / 2, height / 2 - 10, 0xFFFFFFFF);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
