// Stand-in for a game server, which can't be had here: it lets the player join, leave or be
// kicked, and talks on the alice-magic:secure channel, one UTF-8 string a payload.
package standin.game;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

public final class Server {
    public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("alice-magic", "secure");

    private static volatile boolean connected;
    private static volatile boolean hasChannel;

    private Server() {}

    /** Runs on the client thread. */
    public static void join(boolean withChannel) {
        Minecraft mc = Minecraft.getInstance();
        connected = true;
        hasChannel = withChannel;
        mc.player = new LocalPlayer();
        // Joining takes effect at once in this stub, with none of the connecting, login or
        // level-loading screens of a real join.
        mc.setScreen(null);
    }

    /** Runs on the client thread. */
    public static void leave() {
        disconnect();
        Minecraft.getInstance().setScreen(null);
    }

    /** Runs on the client thread. */
    public static void kick(String reason) {
        disconnect();
        Minecraft.getInstance().setScreen(new DisconnectedScreen(new TitleScreen(),
                Component.literal("Connection Lost"), Component.literal(reason)));
    }

    private static void disconnect() {
        connected = false;
        hasChannel = false;
        Minecraft.getInstance().player = null;
    }

    public static boolean accepts(Identifier channel) {
        return connected && hasChannel && CHANNEL.equals(channel);
    }

    public static void send(String payload) {
        if (!connected || !hasChannel) {
            System.out.println("[server] cannot send: " + (connected ? "no channel " + CHANNEL : "not connected"));
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ByteBufCodecs.STRING_UTF8.encode(buf, payload);
        ClientPlayNetworking.deliver(CHANNEL, buf.toByteArray());
    }

    public static void receive(Identifier channel, byte[] data) {
        if (!accepts(channel)) return;
        System.out.println("[server] " + ByteBufCodecs.STRING_UTF8.decode(new RegistryFriendlyByteBuf(data)));
    }
}
