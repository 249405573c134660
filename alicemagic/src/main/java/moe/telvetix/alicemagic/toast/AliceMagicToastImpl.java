/*
 * Shows a titled, word-wrapped message in a Minecraft toast for a fixed time, with a palette and
 * icon chosen by its kind. The constructor wraps the message and fixes the height once. Whichever
 * of update or extractRenderState runs first records the start time, and both measure elapsed time
 * from it. getSlideProgress and getAlpha turn elapsed time into a horizontal offset and an opacity
 * across slide-in, display and slide-out phases, and update switches visibility to HIDE once the
 * whole span has passed.
 */
package moe.telvetix.alicemagic.toast;

import java.util.List;

import moe.telvetix.alicemagic.common.api.ToastDisplay;
import moe.telvetix.alicemagic.common.toast.ToastIconRenderer;
import moe.telvetix.alicemagic.common.toast.ToastPalette;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * A custom Minecraft toast notification.
 * Features: kind-specific icon, accent bar, progress bar, slide and fade animations.
 */
public class AliceMagicToastImpl implements Toast {

    // ── Dimensions ──
    private static final int ICON_SIZE = 11; // icon grid size
    private static final int TOAST_WIDTH = 190;
    private static final int MIN_HEIGHT = 32;
    private static final int PADDING_X = 7;
    private static final int PADDING_Y = 7;
    private static final int ACCENT_BAR_WIDTH = 3;
    /**
     * 7 + 11 + 8 = 26, so text starts at x 26 and MAX_TEXT_WIDTH is 190 - 26 - 7 = 157.
     */
    private static final int ICON_AREA = PADDING_X + ICON_SIZE + 8;
    private static final int TEXT_START_X = ICON_AREA;
    private static final int MAX_TEXT_WIDTH = TOAST_WIDTH - TEXT_START_X - PADDING_X;

    // ── Animation timing ──
    private static final long SLIDE_IN_MS = 250;
    private static final long DISPLAY_MS = 5000;
    private static final long SLIDE_OUT_MS = 350;
    /**
     * 250 + 5000 + 350 = 5600 ms from first update or render to HIDE.
     */
    private static final long TOTAL_MS = SLIDE_IN_MS + DISPLAY_MS + SLIDE_OUT_MS;

    // ── State ──
    private final ToastDisplay.Kind kind;
    private final ToastPalette palette;
    private final Component title;
    private final List<FormattedCharSequence> wrappedMessage;
    private final int toastHeight;
    /**
     * -1 means not started yet; it is replaced by the first time value passed in.
     */
    private long startTime = -1;
    private Visibility visibility = Visibility.SHOW;

    public AliceMagicToastImpl(ToastDisplay.Kind kind, String title, String message) {
        this.kind = kind;
        this.palette = ToastPalette.of(kind);
        // A null or blank title falls back to the fixed name.
        this.title = Component.literal(title != null && !title.isBlank() ? title : "AliceMagic");
        // Word-wrap the message using Minecraft's font.split()
        Component msg = Component.literal(message == null ? "" : message);
        Font font = Minecraft.getInstance().font;
        this.wrappedMessage = font.split(msg, MAX_TEXT_WIDTH);
        // Calculate toast height based on number of lines
        int messageHeight = wrappedMessage.size() * (font.lineHeight + 1);
        // Title line plus a 2 px gap, then each message line at lineHeight + 1. With a 9 px line
        // height, two lines give 7 + 9 + 2 + 20 + 7 = 45, while an empty list gives 25 and is
        // raised to 32.
        this.toastHeight = Math.max(MIN_HEIGHT, PADDING_Y + font.lineHeight + 2 + messageHeight + PADDING_Y);
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long time) {
        if (startTime == -1) startTime = time;
        long elapsed = time - startTime;
        // Once set, visibility never returns to SHOW.
        if (elapsed >= TOTAL_MS) {
            visibility = Visibility.HIDE;
        }
    }

    @Override
    public int width() {
        return TOAST_WIDTH;
    }

    @Override
    public int height() {
        return toastHeight;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, Font font, long time) {
        if (startTime == -1) startTime = time;
        long elapsed = time - startTime;

        // Calculate slide animation
        float slideProgress = getSlideProgress(elapsed);
        float alpha = getAlpha(elapsed);
        // slideProgress 0 puts the toast 200 px to the right and 1 puts it at x 0.
        int drawX = (int) ((1.0f - slideProgress) * (TOAST_WIDTH + 10));

        // ── Background ──
        // Shadow
        ctx.fill(drawX + 2, 2, drawX + TOAST_WIDTH + 2, toastHeight + 2,
                withAlpha(0x000000, alpha * 60));

        // Main background
        ctx.fill(drawX, 0, drawX + TOAST_WIDTH, toastHeight,
                withAlpha(0x1A1A24, alpha * 255));
        ctx.fill(drawX + ACCENT_BAR_WIDTH, 1, drawX + TOAST_WIDTH - 1, toastHeight - 1,
                withAlpha(0x22222E, alpha * 255));

        // ── Accent bar (left) ──
        int third = toastHeight / 3;
        ctx.fill(drawX, 0, drawX + ACCENT_BAR_WIDTH, third,
                withAlpha(palette.accentLight, alpha * 255));
        ctx.fill(drawX, third, drawX + ACCENT_BAR_WIDTH, third * 2,
                withAlpha(palette.accentColor, alpha * 255));
        ctx.fill(drawX, third * 2, drawX + ACCENT_BAR_WIDTH, toastHeight,
                withAlpha(palette.accentDark, alpha * 255));

        // Top edge glow
        ctx.fill(drawX + ACCENT_BAR_WIDTH, 0, drawX + TOAST_WIDTH, 1,
                withAlpha(palette.accentColor, alpha * 100));

        // ── Progress bar ──
        if (elapsed > SLIDE_IN_MS && elapsed < SLIDE_IN_MS + DISPLAY_MS) {
            float progress = (float) (elapsed - SLIDE_IN_MS) / DISPLAY_MS;
            int barWidth = (int) ((TOAST_WIDTH - ACCENT_BAR_WIDTH) * (1.0f - progress));
            ctx.fill(drawX + ACCENT_BAR_WIDTH, toastHeight - 2,
                    drawX + ACCENT_BAR_WIDTH + barWidth, toastHeight,
                    withAlpha(palette.accentColor, alpha * 120));
        }

        // ── Icon ──
        int iconGridX = drawX + ACCENT_BAR_WIDTH + PADDING_X;
        // Centers the icon vertically; at height 32 the top is (32 - 11) / 2 = 10.
        int iconGridY = (toastHeight - ICON_SIZE) / 2;
        ToastIconRenderer.draw(kind, ctx::fill, iconGridX, iconGridY,
                withAlpha(palette.accentColor, alpha * 255),
                withAlpha(palette.accentLight, alpha * 255));

        // ── Title ──
        int textX = drawX + TEXT_START_X;
        ctx.text(font, title, textX, PADDING_Y,
                withAlpha(0xFFFFFF, alpha * 255), true);

        // ── Message (wrapped) ──
        int msgColor = withAlpha(0xB8B8C0, alpha * 220);
        // Same offsets as the height formula in the constructor, so the last line ends PADDING_Y
        // above the bottom.
        int lineY = PADDING_Y + font.lineHeight + 2;
        for (FormattedCharSequence line : wrappedMessage) {
            ctx.text(font, line, textX, lineY, msgColor, false);
            lineY += font.lineHeight + 1;
        }
    }

    /**
     * a is on a 0–255 scale; the cast truncates and the clamp bounds it, so 0.5 * 255 = 127.5
     * becomes 127 in the top byte.
     */
    private static int withAlpha(int rgb, float a) {
        int ai = Mth.clamp((int) a, 0, 255);
        return (ai << 24) | (rgb & 0xFFFFFF);
    }

    private float getSlideProgress(long elapsed) {
        if (elapsed < SLIDE_IN_MS) {
            float t = (float) elapsed / SLIDE_IN_MS;
            // Cubic ease-out: halfway in time (t = 0.5) gives 0.875 of the slide.
            return 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
        } else if (elapsed < SLIDE_IN_MS + DISPLAY_MS) {
            return 1.0f;
        } else {
            float t = (float) (elapsed - SLIDE_IN_MS - DISPLAY_MS) / SLIDE_OUT_MS;
            // Without this clamp, values past TOTAL_MS would make 1 - t³ negative and push drawX
            // beyond 200.
            t = Mth.clamp(t, 0.0f, 1.0f);
            // Cubic ease-in for the exit: at t = 0.5 the toast is still 0.875 in place.
            return 1.0f - t * t * t;
        }
    }

    private float getAlpha(long elapsed) {
        if (elapsed < SLIDE_IN_MS) {
            float t = (float) elapsed / SLIDE_IN_MS;
            // Reaches full opacity at two-thirds of the slide-in, about 167 ms.
            return Mth.clamp(t * 1.5f, 0.0f, 1.0f);
        } else if (elapsed < SLIDE_IN_MS + DISPLAY_MS) {
            return 1.0f;
        } else {
            float t = (float) (elapsed - SLIDE_IN_MS - DISPLAY_MS) / SLIDE_OUT_MS;
            // Linear fade to zero over the 350 ms slide-out.
            return Mth.clamp(1.0f - t, 0.0f, 1.0f);
        }
    }
}
