// Stand-in for the Minecraft client, which can't be had here: one client thread at 20 ticks a
// second running queued tasks, the end-of-tick listeners, the toasts and one lightmap extraction.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final long TICK_MS = 50;
    private static Minecraft instance;

    public volatile LocalPlayer player;
    public volatile Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();

    private final String version;
    private final Window window = new Window();
    private final ToastManager toastManager = new ToastManager();
    private final PackRepository packRepository;
    private final ResourceManager resourceManager;
    private final LightmapRenderStateExtractor lightmap = new LightmapRenderStateExtractor();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::run, "Render thread");
    private volatile boolean running = true;

    public Minecraft(String version, Path gameDir) {
        this.version = version;
        this.packRepository = new PackRepository(gameDir.resolve("resourcepacks"));
        this.resourceManager = new ResourceManager(packRepository);
        resourceManager.reload(packRepository.getSelectedIds());
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void start(ClassLoader contextLoader) {
        thread.setContextClassLoader(contextLoader);
        thread.start();
    }

    public void awaitStop() throws InterruptedException {
        thread.join();
    }

    public boolean isRunning() {
        return running;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the task on the client thread and waits for it. */
    public void executeBlocking(Runnable task) {
        CompletableFuture.runAsync(task, this::execute).join();
    }

    public String getLaunchedVersion() {
        return version;
    }

    public void stop() {
        running = false;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public Window getWindow() {
        return window;
    }

    /** With no world, closing a screen goes back to the title screen, as in the game. */
    public void setScreen(Screen next) {
        if (next == null && player == null) next = new TitleScreen();
        if (screen != null) screen.removed();
        screen = next;
        if (next == null) {
            System.out.println("[screen] (none)");
            return;
        }
        System.out.println("[screen] " + next.getTitle().getString());
        int width = window.getGuiScaledWidth();
        int height = window.getGuiScaledHeight();
        next.init(width, height);
        for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) {
            listener.afterInit(this, next, width, height);
        }
    }

    public PackRepository getResourcePackRepository() {
        return packRepository;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The reload runs as a queued task, so it finishes after the caller's code, on the client thread. */
    public CompletableFuture<Void> reloadResourcePacks() {
        CompletableFuture<Void> reload = new CompletableFuture<>();
        execute(() -> {
            resourceManager.reload(packRepository.getSelectedIds());
            System.out.println("[packs] selected: " + String.join(", ", packRepository.getSelectedIds()));
            reload.complete(null);
        });
        return reload;
    }

    private void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            long left = TICK_MS - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            safely(task);
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            safely(() -> listener.onEndTick(this));
        }
        safely(() -> toastManager.update(System.currentTimeMillis()));
        safely(() -> lightmap.extract(new LightmapRenderState(), 1.0f));
    }

    /** A failing task is reported and the game goes on. */
    private static void safely(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
