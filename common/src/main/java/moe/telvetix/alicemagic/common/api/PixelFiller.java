/*
 * A single callback that fills a rectangle between two corner coordinates with a color.
 */
package moe.telvetix.alicemagic.common.api;

/** Loader-agnostic pixel-fill sink. */
@FunctionalInterface
public interface PixelFiller {
    void fill(int x1, int y1, int x2, int y2, int color);
}
