// Stand-in for Minecraft's platform helpers, which can't be had here: there is no system browser,
// so opening a URI prints it.
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public void openUri(URI uri) {
            System.out.println("[os] open " + uri);
        }
    }
}
