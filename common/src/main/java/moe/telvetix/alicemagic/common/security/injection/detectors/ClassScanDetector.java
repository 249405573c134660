package moe.telvetix.alicemagic.common.security.injection.detectors;

import java.util.ArrayList;
import java.util.List;

import moe.telvetix.alicemagic.common.security.injection.InjectionDetector;
import moe.telvetix.alicemagic.common.security.injection.InjectionScanResult;

/**
 * Detects injected cheat clients by scanning for known classes used by popular
 * Minecraft hack frameworks.
 * <p>
 * Each listed class that can be found through the context class loader (without
 * initializing it) is reported.
 */
public final class ClassScanDetector implements InjectionDetector {

    // main classes of well-known Minecraft client hacks
    private static final String[] KNOWN_HACK_CLASSES = {
        "net.ccbluex.liquidbounce.LiquidBounce",         // LiquidBounce
        "net.ccbluex.liquidbounce.injection.mixins.MixinMinecraftClient",
        "net.ccbluex.fdpclient.FDPClient",              // FDP Client
        "net.wurstclient.WurstClient",                   // Wurst Client
        "meteordevelopment.meteorclient.MeteorClient",  // Meteor Client
        "me.aristois.Aristois",                          // Aristois
        "com.impact.Impact",                             // Impact Client
        "net.futureclient.client.Client",                // Future Client
        "info.sigmaclient.client.SigmaClient",           // Sigma Client
        "me.inertia.InertiaClient",                      // Inertia Client
        "me.darksword.darkclient.DarkClient",           // DarkClient
        "dev.neko.nekoclient.NekoClient",               // NekoClient
        "com.cheatbreaker.client.CheatBreaker",         // CheatBreaker
        "vape.VapeClient",                               // Vape Client
        "azura.client.AzuraClient",                     // Azura Client
        "dev.rise.Rise",                                 // Rise Client
        "wtf.novoline.Novoline",                        // Novoline
        "dev.exhibition.Exhibition",                    // Exhibition Client
    };

    /**
     * Identifier passed into every result this detector returns.
     */
    @Override public String id() { return "class"; }

    @Override
    public InjectionScanResult scan() {
        List<String> found = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The system class loader is used when the thread has no context class loader.
        if (cl == null) cl = ClassLoader.getSystemClassLoader();

        for (String className : KNOWN_HACK_CLASSES) {
            try {
                // With initialize=false this is only an existence check, and no static initializer
                // of the listed classes runs. Only ClassNotFoundException counts as absence.
                Class.forName(className, false, cl);
                // Reported under the fully qualified name, in list order.
                found.add(className);
            } catch (ClassNotFoundException ignored) {
            }
        }

        // All found names go into one threat result. An empty list gives a clean result.
        if (found.isEmpty()) return InjectionScanResult.clean(id());
        return InjectionScanResult.threat(id(), found);
    }
}
