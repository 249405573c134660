// Stand-in for the game's start and its player: it loads the mods, opens the title screen, runs
// the client and carries out one console command a line.
package standin.game;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class Game {
    private static final int KEY_ESCAPE = 256;
    private static final int SHOT_SCALE = 2;

    private final Minecraft mc;

    private Game(Minecraft mc) {
        this.mc = mc;
    }

    public static Game start(Path gameDir, String version) throws Exception {
        Minecraft mc = new Minecraft(version, gameDir);
        FabricLoader loader = FabricLoader.load(gameDir, version);
        Thread.currentThread().setContextClassLoader(loader.classLoader());
        loader.initialize();
        mc.setScreen(new TitleScreen());
        mc.start(loader.classLoader());
        return new Game(mc);
    }

    public void awaitStop() throws InterruptedException {
        mc.awaitStop();
    }

    public boolean isRunning() {
        return mc.isRunning();
    }

    public void command(String line) throws InterruptedException {
        String[] parts = line.trim().split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "" -> { }
            case "join" -> mc.executeBlocking(() -> Server.join(!arg.equals("nochannel")));
            case "leave" -> mc.executeBlocking(Server::leave);
            case "kick" -> mc.executeBlocking(() -> Server.kick(arg));
            case "send" -> Server.send(arg);
            case "chat" -> mc.executeBlocking(() -> receiveChat(arg, false));
            case "system" -> mc.executeBlocking(() -> receiveChat(arg, true));
            case "key" -> mc.executeBlocking(() -> key(Character.toUpperCase(arg.charAt(0))));
            case "wait" -> Thread.sleep(Long.parseLong(arg));
            case "title" -> mc.executeBlocking(() -> mc.setScreen(new TitleScreen()));
            case "screen" -> mc.executeBlocking(this::printScreen);
            case "click" -> mc.executeBlocking(() -> click(arg));
            case "esc" -> mc.executeBlocking(() -> key(KEY_ESCAPE));
            case "mouse" -> mc.executeBlocking(() -> {
                String[] xy = arg.split(" ");
                mouse(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            });
            case "type" -> mc.executeBlocking(() -> onScreen(s -> arg.codePoints().forEach(c -> s.charTyped(new CharacterEvent(c, 0)))));
            case "scroll" -> mc.executeBlocking(() -> {
                String[] xya = arg.split(" ");
                onScreen(s -> s.mouseScrolled(Double.parseDouble(xya[0]), Double.parseDouble(xya[1]), 0, Double.parseDouble(xya[2])));
            });
            case "gamma" -> mc.executeBlocking(() -> {
                if (!arg.isEmpty()) mc.options.gamma().set(Double.parseDouble(arg));
                System.out.println("[options] gamma " + mc.options.gamma().get());
            });
            case "packs" -> mc.executeBlocking(() -> packs(arg));
            case "shot" -> mc.executeBlocking(() -> shot(Path.of(arg)));
            case "quit" -> mc.stop();
            default -> System.out.println("[game] unknown command: " + parts[0]);
        }
    }

    private void receiveChat(String text, boolean system) {
        System.out.println("[chat] " + text);
        Component message = Component.literal(text);
        if (system) {
            ClientReceiveMessageEvents.GAME.listeners().forEach(l -> l.onReceiveGameMessage(message, false));
        } else {
            // Listeners get null for the signed message, the sender and the chat type; Fabric's
            // event allows null only for the first two, so a listener here can't count on getting
            // a chat type.
            ClientReceiveMessageEvents.CHAT.listeners().forEach(l -> l.onReceiveChatMessage(message, null, null, null, Instant.now()));
        }
    }

    /** With a screen open the screen gets the key; in the world the key mappings do. */
    private void key(int code) {
        Screen screen = mc.screen;
        if (screen == null) {
            KeyMapping.click(code);
            return;
        }
        screen.keyPressed(new KeyEvent(code, 0, 0));
        screen.keyReleased(new KeyEvent(code, 0, 0));
    }

    private void mouse(double x, double y) {
        onScreen(s -> {
            s.mouseMoved(x, y);
            s.mouseClicked(new MouseButtonEvent(x, y, 0), false);
            s.mouseReleased(new MouseButtonEvent(x, y, 0));
        });
    }

    private void click(String label) {
        Screen screen = mc.screen;
        Button button = screen == null ? null : screen.buttons().stream()
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElse(null);
        if (button == null) {
            System.out.println("[screen] no button \"" + label + "\"");
            return;
        }
        mouse(button.centerX(), button.centerY());
    }

    private void onScreen(Consumer<Screen> input) {
        Screen screen = mc.screen;
        if (screen == null) {
            System.out.println("[screen] (none)");
            return;
        }
        input.accept(screen);
    }

    /** Lists the packs, or selects the given ones, as the pack screen's Done button does. */
    private void packs(String ids) {
        if (ids.isEmpty()) {
            System.out.println("[packs] available: " + String.join(", ", mc.getResourcePackRepository().getAvailableIds()));
            System.out.println("[packs] selected: " + String.join(", ", mc.getResourcePackRepository().getSelectedIds()));
            return;
        }
        mc.getResourcePackRepository().setSelected(List.of(ids.split(",")));
        mc.reloadResourcePacks();
    }

    private void printScreen() {
        Screen screen = mc.screen;
        if (screen == null) {
            System.out.println("[screen] (none)");
            return;
        }
        GuiGraphicsExtractor context = new GuiGraphicsExtractor(null);
        screen.extractRenderState(context, -1, -1, 0f);
        List<String> labels = new ArrayList<>();
        screen.buttons().forEach(b -> labels.add(b.getMessage().getString()));
        System.out.println("[screen] " + screen.getTitle().getString());
        context.texts().stream().filter(t -> !labels.contains(t)).forEach(t -> System.out.println("[screen] text: " + t));
        labels.forEach(l -> System.out.println("[screen] button: " + l));
    }

    private void shot(Path file) {
        int width = mc.getWindow().getGuiScaledWidth();
        int height = mc.getWindow().getGuiScaledHeight();
        BufferedImage image = new BufferedImage(width * SHOT_SCALE, height * SHOT_SCALE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.scale(SHOT_SCALE, SHOT_SCALE);
        GuiGraphicsExtractor context = new GuiGraphicsExtractor(g);
        // the world behind the screens
        context.fill(0, 0, width, height, 0xFF3A5F8A);
        if (mc.screen != null) mc.screen.extractRenderState(context, -1, -1, 0f);
        mc.getToastManager().extractRenderState(context, width, System.currentTimeMillis());
        g.dispose();
        try {
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[game] shot " + file);
    }
}
