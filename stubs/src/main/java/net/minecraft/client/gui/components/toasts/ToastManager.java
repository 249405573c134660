// Stand-in for Minecraft's toast manager, which can't be had here: toasts stack at the top right
// until they hide; each new one is printed with the text it draws, its title first.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final List<Toast> visible = new CopyOnWriteArrayList<>();

    public void addToast(Toast toast) {
        visible.add(toast);
        GuiGraphicsExtractor text = new GuiGraphicsExtractor(null);
        toast.extractRenderState(text, Minecraft.getInstance().font, System.currentTimeMillis());
        List<String> lines = text.texts();
        System.out.println("[toast] " + (lines.isEmpty() ? "" : lines.get(0) + " | "
                + String.join(" ", lines.subList(1, lines.size()))));
    }

    public void update(long time) {
        for (Toast toast : visible) {
            toast.update(this, time);
            if (toast.getWantedVisibility() == Toast.Visibility.HIDE) visible.remove(toast);
        }
    }

    public void extractRenderState(GuiGraphicsExtractor context, int screenWidth, long time) {
        int y = 0;
        for (Toast toast : visible) {
            context.translate(screenWidth - toast.width(), y);
            toast.extractRenderState(context, Minecraft.getInstance().font, time);
            context.translate(toast.width() - screenWidth, -y);
            y += toast.height();
        }
    }
}
