/*
 * Maps each toast kind to an immutable trio of 32-bit colors with a full 0xFF top byte: a main
 * accent plus darker and lighter variants.
 */
package moe.telvetix.alicemagic.common.toast;

import moe.telvetix.alicemagic.common.api.ToastDisplay;

/**
 * Color palette per toast kind — pure data, no MC dependency.
 */
public final class ToastPalette {
    public final int accentColor;
    public final int accentDark;
    public final int accentLight;

    public ToastPalette(int accent, int dark, int light) {
        this.accentColor = accent;
        this.accentDark = dark;
        this.accentLight = light;
    }

    public static ToastPalette of(ToastDisplay.Kind kind) {
        // Builds a new instance on each call. In every entry the dark shade lowers each of the
        // red, green and blue bytes of the accent by 0x20, as in 0x7B68EE to 0x5B48CE. The light
        // shade raises those bytes, capped at 0xFF, as in 0x7B68EE to 0x9B88FF.
        return switch (kind) {
            case INFO         -> new ToastPalette(0xFF7B68EE, 0xFF5B48CE, 0xFF9B88FF);
            case SUCCESS      -> new ToastPalette(0xFF50C878, 0xFF30A858, 0xFF70E898);
            case WARNING      -> new ToastPalette(0xFFFFB347, 0xFFDF9327, 0xFFFFD377);
            case ERROR        -> new ToastPalette(0xFFFF6B6B, 0xFFDF4B4B, 0xFFFF9B9B);
            case SECURITY     -> new ToastPalette(0xFFFF4D6A, 0xFFDF2D4A, 0xFFFF7D9A);
            case VERIFICATION -> new ToastPalette(0xFF64B5F6, 0xFF4495D6, 0xFF94D5FF);
        };
    }
}
