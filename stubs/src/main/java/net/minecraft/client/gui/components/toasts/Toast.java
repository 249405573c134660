// Stand-in for Minecraft's toast, which can't be had here.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Visibility getWantedVisibility();

    void update(ToastManager manager, long time);

    int width();

    int height();

    void extractRenderState(GuiGraphicsExtractor context, Font font, long time);

    enum Visibility {
        SHOW, HIDE
    }
}
