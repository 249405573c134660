package moe.telvetix.alicemagic.common.api;

/**
 * Loader-agnostic registration of our mod's key bindings and polling of their presses.
 * The loader implements this and hands the core a working instance.
 *
 * id is a stable per-binding identifier the core uses to refer back to bindings it
 * registered (e.g. "crawl", "maps", "warp") without needing loader-specific handles.
 */
public interface KeyBindings {
    /** Registers a binding. */
    void register(String id, String translationKey, int glfwKeyCode);

    /** Polls whether the binding with this id has been pressed. */
    boolean wasPressed(String id);

    /** Drains any queued presses for a binding. */
    void drainPresses(String id);
}
