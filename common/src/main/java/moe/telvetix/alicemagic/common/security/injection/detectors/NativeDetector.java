package moe.telvetix.alicemagic.common.security.injection.detectors;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import moe.telvetix.alicemagic.common.security.injection.InjectionDetector;
import moe.telvetix.alicemagic.common.security.injection.InjectionScanResult;

/**
 * Detects loading of suspicious native (JNI) libraries.
 * <p>
 * Reads the loaded native library names via reflection on the static {@code loadedLibraryNames}
 * field of {@link ClassLoader}, falling back to the system class loader's {@code nativeLibraries}
 * field, and on current JVMs, which hide both fields, from the {@code VM.dynlibs} diagnostic
 * command. Flags libraries whose names contain known cheat-related substrings
 * (case-insensitive).
 */
public final class NativeDetector implements InjectionDetector {

    /**
     * Lowercase substrings. Names are lowercased before matching, so matching is case-insensitive.
     * Set.of has no defined order, but the break reports each library once whichever substring
     * matches first.
     */
    private static final java.util.Set<String> SUSPICIOUS_LIBS = java.util.Set.of(
        "darkclient", "cheatengine", "speedhack", "inject",
        "hook", "bypass", "exploit", "aimbot", "esp",
        "wallhack", "noclip", "fly_hack", "xray_native"
    );

    // In each VM.dynlibs line, the path of the mapped file: from the first word with a separator on
    private static final Pattern LIBRARY_PATH = Pattern.compile("\\S*[/\\\\].*");

    @Override public String id() { return "native"; }

    @Override
    public InjectionScanResult scan() {
        List<String> findings = new ArrayList<>();

        try {
            List<String> libs = getLoadedNativeLibraries();
            for (String lib : libs) {
                // Locale.ROOT keeps locale-specific case rules from changing which substrings
                // match.
                String lower = lib.toLowerCase(Locale.ROOT);
                for (String suspicious : SUSPICIOUS_LIBS) {
                    if (lower.contains(suspicious)) {
                        findings.add(lib);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (findings.isEmpty()) return InjectionScanResult.clean(id());
        return InjectionScanResult.threat(id(), findings);
    }

    /**
     * Returns whatever names could be read, and an empty list when neither field nor VM.dynlibs
     * yields any.
     */
    private List<String> getLoadedNativeLibraries() {
        List<String> result = new ArrayList<>();
        try {
            // static set of loaded library names on ClassLoader
            java.lang.reflect.Field libsField = ClassLoader.class.getDeclaredField("loadedLibraryNames");
            libsField.setAccessible(true);
            Object libs = libsField.get(null);
            // Only String elements are taken. Anything else in the set is ignored.
            if (libs instanceof java.util.Set<?> set) {
                for (Object lib : set) {
                    if (lib instanceof String s) {
                        result.add(s);
                    }
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException | SecurityException e) {
            // fallback: the system class loader's nativeLibraries, reading each entry's "name" field
            try {
                java.lang.reflect.Field nativeLibsField = ClassLoader.class.getDeclaredField("nativeLibraries");
                nativeLibsField.setAccessible(true);
                ClassLoader cl = ClassLoader.getSystemClassLoader();
                // An instance field read from the system class loader only.
                Object libs = nativeLibsField.get(cl);
                if (libs instanceof Iterable<?> iter) {
                    for (Object lib : iter) {
                        java.lang.reflect.Field nameField = lib.getClass().getDeclaredField("name");
                        nameField.setAccessible(true);
                        // A failure while reading an entry ends the fallback, but names already
                        // added are kept.
                        result.add((String) nameField.get(lib));
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (result.isEmpty()) {
            try {
                Object dump = ManagementFactory.getPlatformMBeanServer().invoke(
                        new ObjectName("com.sun.management:type=DiagnosticCommand"), "vmDynlibs",
                        new Object[]{null}, new String[]{String[].class.getName()});
                Matcher path = LIBRARY_PATH.matcher((String) dump);
                // A library is mapped in several segments; each path is taken once.
                while (path.find()) {
                    if (!result.contains(path.group())) result.add(path.group());
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
