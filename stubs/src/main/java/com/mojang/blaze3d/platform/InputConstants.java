// Stand-in for the game's input constants, which can't be had here.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM
    }
}
