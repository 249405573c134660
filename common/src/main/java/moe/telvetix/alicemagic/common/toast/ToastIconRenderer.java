/*
 * Draws one of six small pixel-art icons, chosen by toast kind, at a given top-left corner, using
 * only rectangle fills. Each icon uses the main color for its body and the light color for
 * highlights, and some icons punch holes in fixed dark colors that ignore the palette. Every fill
 * treats its end corner as exclusive, so fill(x, y, x + 1, y + 1) paints one pixel, and each shape
 * stays within 11 by 10 pixels of the origin.
 */
package moe.telvetix.alicemagic.common.toast;

import moe.telvetix.alicemagic.common.api.PixelFiller;
import moe.telvetix.alicemagic.common.api.ToastDisplay;

/**
 * Renders small pixel-art icons via {@link PixelFiller}.
 * No MC classes.
 */
public final class ToastIconRenderer {
    private ToastIconRenderer() {}

    public static void draw(ToastDisplay.Kind kind, PixelFiller pf, int x, int y, int color, int light) {
        switch (kind) {
            // Position and colors pass through unchanged; only the shape differs per kind.
            case SECURITY -> drawShield(pf, x, y, color, light);
            case VERIFICATION -> drawKey(pf, x, y, color, light);
            case ERROR -> drawCross(pf, x, y, color, light);
            case SUCCESS -> drawCheck(pf, x, y, color, light);
            case WARNING -> drawTriangle(pf, x, y, color, light);
            case INFO -> drawInfo(pf, x, y, color, light);
        }
    }

    private static void drawShield(PixelFiller pf, int x, int y, int c, int l) {
        // A light top edge, then a full 9-pixel body for rows 1 to 5, which narrows by one pixel
        // per side each row down to a single tip pixel at row 9.
        pf.fill(x + 2, y, x + 9, y + 1, l);
        for (int r = 1; r <= 5; r++) pf.fill(x + 1, y + r, x + 10, y + r + 1, c);
        pf.fill(x + 2, y + 6, x + 9, y + 7, c);
        pf.fill(x + 3, y + 7, x + 8, y + 8, c);
        pf.fill(x + 4, y + 8, x + 7, y + 9, c);
        pf.fill(x + 5, y + 9, x + 6, y + 10, c);
        // Light mark inside the body: a 3-pixel bar at row 2 over a 1-pixel stem on rows 3 and 4.
        pf.fill(x + 4, y + 2, x + 7, y + 3, l);
        pf.fill(x + 5, y + 3, x + 6, y + 5, l);
    }

    private static void drawKey(PixelFiller pf, int x, int y, int c, int l) {
        // Ring of the key on rows 1 to 4 at the left, with a 2-pixel hole on row 3 in a fixed dark
        // color.
        pf.fill(x + 1, y + 1, x + 5, y + 2, c);
        for (int r = 2; r <= 4; r++) pf.fill(x, y + r, x + 6, y + r + 1, c);
        pf.fill(x + 2, y + 3, x + 4, y + 4, 0xFF22222E);
        // The shaft runs right from the ring on rows 3 and 4, with teeth hanging below it at
        // columns 8 to 9 and at column 6.
        pf.fill(x + 5, y + 3, x + 10, y + 4, c);
        pf.fill(x + 5, y + 4, x + 10, y + 5, c);
        pf.fill(x + 8, y + 5, x + 10, y + 7, c);
        pf.fill(x + 6, y + 5, x + 7, y + 6, c);
        // Drawn last, so the light glint overwrites part of the ring.
        pf.fill(x + 1, y + 2, x + 3, y + 3, l);
    }

    private static void drawCross(PixelFiller pf, int x, int y, int c, int l) {
        // Two diagonals, each two pixels thick, cross in the middle; centre column 5 on rows 4 and
        // 5 takes the light color.
        px(pf, x + 1, y + 1, c); px(pf, x + 2, y + 1, c);
        px(pf, x + 8, y + 1, c); px(pf, x + 9, y + 1, c);
        px(pf, x + 2, y + 2, c); px(pf, x + 3, y + 2, c);
        px(pf, x + 7, y + 2, c); px(pf, x + 8, y + 2, c);
        px(pf, x + 3, y + 3, c); px(pf, x + 4, y + 3, c);
        px(pf, x + 6, y + 3, c); px(pf, x + 7, y + 3, c);
        px(pf, x + 4, y + 4, c); px(pf, x + 5, y + 4, l); px(pf, x + 6, y + 4, c);
        px(pf, x + 4, y + 5, c); px(pf, x + 5, y + 5, l); px(pf, x + 6, y + 5, c);
        px(pf, x + 3, y + 6, c); px(pf, x + 4, y + 6, c);
        px(pf, x + 6, y + 6, c); px(pf, x + 7, y + 6, c);
        px(pf, x + 2, y + 7, c); px(pf, x + 3, y + 7, c);
        px(pf, x + 7, y + 7, c); px(pf, x + 8, y + 7, c);
        px(pf, x + 1, y + 8, c); px(pf, x + 2, y + 8, c);
        px(pf, x + 8, y + 8, c); px(pf, x + 9, y + 8, c);
    }

    private static void drawCheck(PixelFiller pf, int x, int y, int c, int l) {
        // The long stroke climbs to (9, 1), and the short stroke starts at (1, 5) and joins it
        // near rows 7 and 8; light pixels sit beside the long stroke.
        px(pf, x + 9, y + 1, c);
        px(pf, x + 8, y + 2, c);     px(pf, x + 9, y + 2, c);
        px(pf, x + 7, y + 3, c);     px(pf, x + 8, y + 3, c);
        px(pf, x + 6, y + 4, c);     px(pf, x + 7, y + 4, l);
        px(pf, x + 5, y + 5, c);     px(pf, x + 6, y + 5, l);
        px(pf, x + 1, y + 5, c);     px(pf, x + 1, y + 6, c);   px(pf, x + 2, y + 6, c);
        px(pf, x + 4, y + 6, c);     px(pf, x + 5, y + 6, l);
        px(pf, x + 2, y + 7, c);     px(pf, x + 3, y + 7, c);   px(pf, x + 4, y + 7, c);
        px(pf, x + 3, y + 8, c);
    }

    private static void drawTriangle(PixelFiller pf, int x, int y, int c, int l) {
        // A light apex pixel, then rows widen by one pixel per side every two rows until the
        // 11-pixel base at row 9.
        pf.fill(x + 5, y, x + 6, y + 1, l);
        pf.fill(x + 4, y + 1, x + 7, y + 2, c);
        pf.fill(x + 4, y + 2, x + 7, y + 3, c);
        pf.fill(x + 3, y + 3, x + 8, y + 4, c);
        pf.fill(x + 3, y + 4, x + 8, y + 5, c);
        pf.fill(x + 2, y + 5, x + 9, y + 6, c);
        pf.fill(x + 2, y + 6, x + 9, y + 7, c);
        pf.fill(x + 1, y + 7, x + 10, y + 8, c);
        pf.fill(x + 1, y + 8, x + 10, y + 9, c);
        pf.fill(x, y + 9, x + 11, y + 10, c);
        // Exclamation mark cut out in a fixed dark color at column 5: a stem on rows 3 to 5 and a
        // dot on row 7.
        pf.fill(x + 5, y + 3, x + 6, y + 6, 0xFF1A1A24);
        pf.fill(x + 5, y + 7, x + 6, y + 8, 0xFF1A1A24);
    }

    private static void drawInfo(PixelFiller pf, int x, int y, int c, int l) {
        // Rounded disc: rows 0 and 9 are 5 pixels wide, rows 1 and 8 are 7 wide, and rows 2 to 7
        // take the full 9.
        pf.fill(x + 3, y, x + 8, y + 1, c);
        pf.fill(x + 2, y + 1, x + 9, y + 2, c);
        for (int r = 2; r <= 7; r++) pf.fill(x + 1, y + r, x + 10, y + r + 1, c);
        pf.fill(x + 2, y + 8, x + 9, y + 9, c);
        pf.fill(x + 3, y + 9, x + 8, y + 10, c);
        // Letter i cut out at column 5: a dot on row 2 and a stem on rows 4 to 7.
        pf.fill(x + 5, y + 2, x + 6, y + 3, 0xFF1A1A24);
        pf.fill(x + 5, y + 4, x + 6, y + 8, 0xFF1A1A24);
    }

    private static void px(PixelFiller pf, int x, int y, int c) {
        // Helper for the icons drawn pixel by pixel, the cross and the check.
        pf.fill(x, y, x + 1, y + 1, c);
    }
}
