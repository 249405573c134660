// Stand-in for an MCEF browser, which can't be had here: there is no web engine, so each call
// prints what the page would be sent.
package com.cinemamod.mcef;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.Identifier;

public class MCEFBrowser {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final Identifier texture = Identifier.fromNamespaceAndPath("mcef", "browser/" + COUNT.incrementAndGet());

    MCEFBrowser(String url) {
        print("load " + url);
    }

    private static void print(String line) {
        System.out.println("[browser] " + line);
    }

    public Identifier getTextureLocation() {
        return texture;
    }

    public void resize(int width, int height) {
        print("resize " + width + "x" + height);
    }

    public void close() {
        print("close");
    }

    public void setFocus(boolean focus) {
        print("focus " + focus);
    }

    public void sendMousePress(int x, int y, int button) {
        print("mouse press " + x + "," + y + " button " + button);
    }

    public void sendMouseRelease(int x, int y, int button) {
        print("mouse release " + x + "," + y + " button " + button);
    }

    public void sendMouseMove(int x, int y) {
        print("mouse move " + x + "," + y);
    }

    /**
     * Only the position and amount are printed, and the modifiers here and in the key methods go
     * nowhere, while MCEF hands them to the page.
     */
    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
        print("mouse wheel " + x + "," + y + " " + amount);
    }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
        print("key press " + keyCode);
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
        print("key release " + keyCode);
    }

    public void sendKeyTyped(char c, int modifiers) {
        print("type " + c);
    }
}
