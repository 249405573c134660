/*
 * Shows a web page inside the game through an MCEF browser that renders off-screen into a texture,
 * which this screen draws and feeds with mouse and keyboard input. The constructor passes the URL
 * through UrlProcessor, init creates the browser and lays out a 16:9 viewport, and resize
 * recomputes that layout. The browser renders at a larger internal resolution than the viewport,
 * and displayScaleFactor converts GUI mouse positions into that resolution. Both onClose and
 * removed close the browser, and a later init creates a new one. Any failure sets isError; from
 * then on only the error text and the buttons are drawn, and input goes to the base screen.
 */
package moe.telvetix.alicemagic.screen;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import java.lang.reflect.Method;
import java.net.URI;

import moe.telvetix.alicemagic.common.webscreen.UrlProcessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/**
 * Web browser screen powered by MCEF (JCEF). All MCEF classes are referenced
 * directly — if MCEF is missing, callers must guard class loading themselves
 * (via WebScreenFactory, which checks isMcefAvailable() first).
 */
public class WebScreen extends Screen {

    /**
     * The URL exactly as given, used by the external-browser button; processedUrl is what the
     * embedded browser loads and what the P button opens.
     */
    private final String rawUrl;
    private String processedUrl;
    private MCEFBrowser browser;

    /**
     * Viewport rectangle in GUI coordinates, set only by updateViewport; the values stay 0 until a
     * browser exists and no error is set.
     */
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private static final int PADDING = 20;
    private static final int BOTTOM_MARGIN = 40;

    /**
     * Internal browser width is raised to about MIN_BROWSER_WIDTH and capped at MAX_BROWSER_WIDTH;
     * BASE_WEB_SCALE as the lowest scale means a viewport already wider than 1280 is never shrunk.
     */
    private static final int MIN_BROWSER_WIDTH = 1280;
    private static final double BASE_WEB_SCALE = 1.0;
    private static final int MAX_BROWSER_WIDTH = 2560;

    /**
     * Internal browser pixels per GUI pixel, read by scaleX and scaleY.
     */
    private double displayScaleFactor = 1.0;
    /**
     * -1 means no size has been sent, which makes the next updateViewport call resize.
     */
    private int lastInternalWidth = -1;
    private int lastInternalHeight = -1;
    /**
     * Becomes true after the first resize; until then rendering shows the spinner instead of the
     * browser texture.
     */
    private boolean isBrowserResized = false;

    /**
     * mouseMoved drops moves arriving within 33 ms of the last one let through, which is about 30
     * per second.
     */
    private long lastMouseMoveTime = 0;
    private static final long MOUSE_MOVE_THROTTLE_MS = 33;

    /**
     * Spinner rotation offset in degrees; it only grows and is never reset.
     */
    private float loadProgress = 0;
    private boolean isError = false;
    private String errorMessage = "";

    public WebScreen(String url) {
        super(Component.literal("Web Browser"));
        this.rawUrl = url;
        try {
            this.processedUrl = UrlProcessor.process(url);
        } catch (Exception e) {
            // Loads a blank page and stays in the error state, so init will not create a browser.
            this.processedUrl = "about:blank";
            this.errorMessage = "URL Error: " + e.getMessage();
            this.isError = true;
        }
    }

    @Override
    protected void init() {
        try {
            super.init();

            if (MCEF.isInitialized()) {
                // Keeps an existing browser when init runs again, so a browser is created only on
                // the first init or the first one after removed.
                if (this.browser == null && !this.isError) {
                    this.browser = MCEF.createBrowser(this.processedUrl, false);
                }
                updateViewport();
            } else {
                this.isError = true;
                this.errorMessage = "MCEF Core is not initialized!";
            }

            int closeBtnSize = 20;
            int closeBtnMargin = 10;
            // 20-pixel square close button, 10 pixels in from the top-right corner.
            this.addRenderableWidget(Button.builder(Component.literal("X"), b -> onClose())
                    .bounds(this.width - closeBtnSize - closeBtnMargin, closeBtnMargin, closeBtnSize, closeBtnSize)
                    .build());

            int extBtnWidth = 150;
            int extBtnHeight = 20;
            // Centred horizontally, 30 pixels above the bottom edge, in the strip left free by
            // BOTTOM_MARGIN.
            int extBtnX = (this.width - extBtnWidth) / 2;
            int extBtnY = this.height - 30;
            this.addRenderableWidget(Button.builder(Component.literal("Open in External Browser"), b -> {
                // Opens the URL as given, not the processed one, and then closes this screen,
                // which also closes the browser; a malformed URL makes URI.create throw, and that
                // is ignored.
                try { Util.getPlatform().openUri(URI.create(this.rawUrl)); } catch (Exception ignored) {}
                onClose();
            }).bounds(extBtnX, extBtnY, extBtnWidth, extBtnHeight).build());

            this.addRenderableWidget(Button.builder(Component.literal("P"), b -> {
                // Opens processedUrl externally but leaves this screen open; the button sits 10
                // pixels right of the external-browser button.
                try { Util.getPlatform().openUri(URI.create(this.processedUrl)); } catch (Exception ignored) {}
            }).bounds(extBtnX + extBtnWidth + 10, extBtnY, 20, extBtnHeight).build());

        } catch (Throwable t) {
            t.printStackTrace();
            this.isError = true;
            this.errorMessage = "Init Failed: " + t.getMessage();
        }
    }

    /**
     * Example with a 480x270 GUI: the available area is 440x190, ratio 2.32 > 1.78, so the
     * viewport is 337x190 at (71, 40). The scale is 1280/337 ≈ 3.8, which gives an internal size
     * of about 1280x721. Without the cap the width lands near 1280, so the cap only acts when the
     * viewport itself is wider than 2560 GUI pixels.
     */
    private void updateViewport() {
        if (this.browser == null || this.isError) return;

        try {
            // The floor of 1 keeps the ratio division finite on a tiny window.
            int availableWidth = Math.max(1, this.width - (PADDING * 2));
            int availableHeight = Math.max(1, this.height - (PADDING * 2) - BOTTOM_MARGIN);

            double targetRatio = 16.0 / 9.0;
            double availableRatio = (double) availableWidth / availableHeight;

            // A wider-than-16:9 area is fitted to its height; otherwise it is fitted to its width.
            if (availableRatio > targetRatio) {
                this.viewportHeight = availableHeight;
                this.viewportWidth = (int) (availableHeight * targetRatio);
            } else {
                this.viewportWidth = availableWidth;
                this.viewportHeight = (int) (availableWidth / targetRatio);
            }

            this.viewportX = (this.width - this.viewportWidth) / 2;
            // Centred vertically in the area above BOTTOM_MARGIN, then shifted down by PADDING.
            this.viewportY = (this.height - this.viewportHeight - BOTTOM_MARGIN) / 2 + PADDING;

            double targetScale = Math.max(BASE_WEB_SCALE, MIN_BROWSER_WIDTH / (double) this.viewportWidth);
            int internalWidth = (int) (this.viewportWidth * targetScale);
            int internalHeight = (int) (this.viewportHeight * targetScale);

            if (internalWidth > MAX_BROWSER_WIDTH) {
                double capScale = MAX_BROWSER_WIDTH / (double) internalWidth;
                internalWidth = MAX_BROWSER_WIDTH;
                internalHeight = (int) (internalHeight * capScale);
            }

            // Taken from the final width, so the factor also matches a capped size.
            this.displayScaleFactor = (double) internalWidth / this.viewportWidth;

            // The browser is resized only when the internal size actually changes.
            if (internalWidth != this.lastInternalWidth ||
                    internalHeight != this.lastInternalHeight) {
                this.browser.resize(Math.max(1, internalWidth), Math.max(1, internalHeight));
                this.lastInternalWidth = internalWidth;
                this.lastInternalHeight = internalHeight;
                this.isBrowserResized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {
        try {
            if (this.browser != null) {
                this.browser.close();
                // Clearing the field means removed, if it runs after this, finds nothing to close
                // again.
                this.browser = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // Another screen can take this one's place without onClose. init makes a new browser, at
        // the viewport's size, if this screen is shown again.
        try {
            if (this.browser != null) {
                this.browser.close();
                this.browser = null;
                // Resetting the width alone is enough to make updateViewport's size check differ
                // and resize the next browser.
                this.lastInternalWidth = -1;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the page is shown.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, this.width, this.height, 0x33);

        // In the error state only the message and the buttons are drawn.
        if (this.isError) {
            drawCenteredText(context, "Critical Error: " + this.errorMessage, 0xFFFF5555);
            super.extractRenderState(context, mouseX, mouseY, delta);
            return;
        }

        boolean renderSuccess = false;

        try {
            // The texture is used only after the browser has been given a size.
            if (this.browser != null && this.isBrowserResized) {
                Identifier browserTexture = tryGetTextureLocation();

                if (browserTexture != null) {
                    // Opaque black backing behind the page texture.
                    context.fill(this.viewportX, this.viewportY,
                            this.viewportX + this.viewportWidth, this.viewportY + this.viewportHeight,
                            0xFF000000);

                    try {
                        // The texture size is passed equal to the drawn size with UV at 0, so the
                        // whole higher-resolution browser image is scaled down into the viewport.
                        context.blit(RenderPipelines.GUI_TEXTURED, browserTexture,
                                this.viewportX, this.viewportY,
                                0.0F, 0.0F,
                                this.viewportWidth, this.viewportHeight,
                                this.viewportWidth, this.viewportHeight);
                        renderSuccess = true;
                    } catch (Throwable e) {
                        renderSuccess = false;
                    }

                    if (renderSuccess) {
                        // One-pixel white frame just outside the viewport: top, bottom, left, then
                        // right strip.
                        int borderColor = 0xFFFFFFFF;
                        context.fill(this.viewportX - 1, this.viewportY - 1,
                                this.viewportX + this.viewportWidth + 1, this.viewportY,
                                borderColor);
                        context.fill(this.viewportX - 1, this.viewportY + this.viewportHeight,
                                this.viewportX + this.viewportWidth + 1, this.viewportY + this.viewportHeight + 1,
                                borderColor);
                        context.fill(this.viewportX - 1, this.viewportY,
                                this.viewportX, this.viewportY + this.viewportHeight,
                                borderColor);
                        context.fill(this.viewportX + this.viewportWidth, this.viewportY,
                                this.viewportX + this.viewportWidth + 1, this.viewportY + this.viewportHeight,
                                borderColor);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            renderSuccess = false;
        }

        // Covers no browser, not yet resized, no texture and a failed draw alike: a
        // half-transparent panel with the spinner on top.
        if (!renderSuccess) {
            context.fill(this.viewportX, this.viewportY,
                    this.viewportX + this.viewportWidth, this.viewportY + this.viewportHeight,
                    0x80000000);
            renderLoadingSpinner(context, delta);
        }

        // Drawn last, so the buttons appear above the page.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    /**
     * Tries to get the MCEF browser's texture via known driver method names.
     * Returns the Identifier if found, null otherwise.
     */
    private Identifier tryGetTextureLocation() {
        try {
            // A missing method throws and falls through to the second name.
            Method m = this.browser.getClass().getMethod("getTextureLocation");
            Object r = m.invoke(this.browser);
            // If the method exists but returns something that is not an Identifier, the result is
            // null and the second name is not tried.
            return r instanceof Identifier id ? id : null;
        } catch (Throwable ignored) {
        }
        try {
            Method m = this.browser.getClass().getMethod("getTextureIdentifier");
            Object r = m.invoke(this.browser);
            return r instanceof Identifier id ? id : null;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private void drawCenteredText(GuiGraphicsExtractor context, String text, int color) {
        // Horizontally centred at mid-height, with a shadow.
        context.text(this.font, text,
                (this.width - this.font.width(text)) / 2, this.height / 2,
                color, true);
    }

    private void renderLoadingSpinner(GuiGraphicsExtractor context, float delta) {
        try {
            // Speed follows delta: 10 degrees per unit of delta, not a fixed step per frame.
            this.loadProgress += delta * 10.0f;
            int centerX = this.width / 2;
            int centerY = this.height / 2 - 20;
            int radius = 15;
            int dots = 8;

            for (int i = 0; i < dots; i++) {
                // Eight dots 45 degrees apart on a 15-pixel circle whose centre is 20 pixels above
                // the screen's centre.
                float angle = (float) (i * (360.0 / dots));
                float rad = (float) Math.toRadians(angle + this.loadProgress);
                int dotX = (int) (centerX + Mth.cos(rad) * radius);
                int dotY = (int) (centerY + Mth.sin(rad) * radius);
                // Alpha rises with the index: dot 0 gets 0, dot 4 gets 127 and dot 7 gets 223,
                // which gives a fading tail.
                int alpha = (int) (255 * (i / (float) dots));
                // Alpha goes in the top byte, over white.
                int color = (alpha << 24) | 0xFFFFFF;
                context.fill(dotX - 2, dotY - 2, dotX + 2, dotY + 2, color);
            }

            Component loadingText = Component.literal("Loading Content...");
            context.text(this.font, loadingText,
                    centerX - this.font.width(loadingText) / 2,
                    centerY + radius + 10, 0xFFFFFFFF, true);
        } catch (Exception ignored) {}
    }

    private int scaleX(double mouseX) {
        // Example: with viewportX 71 and a factor of 3.8, mouse x 171 becomes (int)(100 * 3.8) =
        // 380 browser pixels.
        return (int) ((mouseX - this.viewportX) * this.displayScaleFactor);
    }

    private int scaleY(double mouseY) {
        return (int) ((mouseY - this.viewportY) * this.displayScaleFactor);
    }

    private boolean isMouseInViewport(double mouseX, double mouseY) {
        // Both edges are inclusive, so the far edge maps to a coordinate equal to the internal
        // width or height.
        return mouseX >= this.viewportX && mouseX <= this.viewportX + this.viewportWidth &&
                mouseY >= this.viewportY && mouseY <= this.viewportY + this.viewportHeight;
    }

    // ---------- Input events ----------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        if (this.isError) return super.mouseClicked(event, isDrag);

        try {
            // Buttons take the click first, and a click they handle never reaches the page.
            if (super.mouseClicked(event, isDrag)) return true;

            if (this.browser != null && isMouseInViewport(event.x(), event.y())) {
                this.browser.sendMousePress(scaleX(event.x()), scaleY(event.y()), event.button());
                // Focus lets the page receive later key events.
                this.browser.setFocus(true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clicks outside the viewport are reported as unhandled.
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.isError) return super.mouseReleased(event);

        try {
            // Buttons see the release before the page does.
            if (super.mouseReleased(event)) return true;

            if (this.browser != null && isMouseInViewport(event.x(), event.y())) {
                this.browser.sendMouseRelease(scaleX(event.x()), scaleY(event.y()), event.button());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (this.isError) { super.mouseMoved(mouseX, mouseY); return; }

        try {
            long now = System.currentTimeMillis();
            // A throttled move skips super.mouseMoved as well as the browser.
            if (now - this.lastMouseMoveTime < MOUSE_MOVE_THROTTLE_MS) return;
            this.lastMouseMoveTime = now;

            if (this.browser != null && isMouseInViewport(mouseX, mouseY)) {
                this.browser.sendMouseMove(scaleX(mouseX), scaleY(mouseY));
            }
            super.mouseMoved(mouseX, mouseY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.isError) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);

        try {
            if (this.browser != null && isMouseInViewport(mouseX, mouseY)) {
                // Only the vertical amount is forwarded; horizontal scrolling is dropped.
                this.browser.sendMouseWheel(scaleX(mouseX), scaleY(mouseY), verticalAmount, 0);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.isError) {
            // Without a browser in error mode, Escape still closes the screen.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
            return super.keyPressed(event);
        }

        try {
            if (this.browser != null) {
                // Every key, Escape included, goes to the page first; while a browser exists, no
                // key press reaches the base screen.
                this.browser.sendKeyPress(event.key(), event.scancode(), event.modifiers());
                if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                    onClose();
                    return true;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (this.isError) return super.keyReleased(event);
        try {
            if (this.browser != null) {
                // Releases are forwarded for every key, matching keyPressed.
                this.browser.sendKeyRelease(event.key(), event.scancode(), event.modifiers());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (this.isError) return super.charTyped(event);
        try {
            if (this.browser != null) {
                // Modifiers are passed as 0 for typed characters.
                this.browser.sendKeyTyped((char) event.codepoint(), 0);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.charTyped(event);
    }

    @Override
    public void resize(int width, int height) {
        // The base screen takes the new size first, so updateViewport works from the new width and
        // height.
        super.resize(width, height);
        try {
            updateViewport();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
