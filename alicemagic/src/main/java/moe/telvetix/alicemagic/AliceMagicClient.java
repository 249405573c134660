/*
 * Client-side Fabric entry point that builds the Minecraft-backed adapters and hands them all to
 * one shared core in a single init call, so the core can drive the game without game classes of
 * its own.
 */
package moe.telvetix.alicemagic;

import moe.telvetix.alicemagic.common.AliceMagicCore;
import moe.telvetix.alicemagic.impl.AntiFullbrightCheckImpl;
import moe.telvetix.alicemagic.impl.ChatLinkImpl;
import moe.telvetix.alicemagic.impl.ClientEventsImpl;
import moe.telvetix.alicemagic.impl.KeyBindingsImpl;
import moe.telvetix.alicemagic.impl.McClientAdapterImpl;
import moe.telvetix.alicemagic.impl.ToastDisplayImpl;
import moe.telvetix.alicemagic.impl.UpdateUiImpl;
import moe.telvetix.alicemagic.impl.WebScreenFactoryImpl;

import net.fabricmc.api.ClientModInitializer;

public class AliceMagicClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        AliceMagicCore core = new AliceMagicCore();

        McClientAdapterImpl mc = new McClientAdapterImpl();
        ToastDisplayImpl toast = new ToastDisplayImpl();
        WebScreenFactoryImpl webScreen = new WebScreenFactoryImpl();
        KeyBindingsImpl keys = new KeyBindingsImpl();
        ClientEventsImpl events = new ClientEventsImpl();
        ChatLinkImpl chatLink = new ChatLinkImpl();
        UpdateUiImpl updateUi = new UpdateUiImpl();
        // The fullbright checker needs the core itself, since it reads and writes the core's
        // pack-check timestamp and reload flag, and it needs the toast adapter to report the packs
        // it removes.
        AntiFullbrightCheckImpl fullbright = new AntiFullbrightCheckImpl(core, toast);

        // The checker is passed as a method reference, so the core decides when check(now,
        // interval) runs and with which values.
        core.init(mc, toast, webScreen, keys, events, chatLink, updateUi, fullbright::check);
    }
}
