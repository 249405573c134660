/*
 * Rate-limited scan of the client's selected resource packs that removes any non-builtin pack
 * supplying shader or lightmap resources or light-emitting block models, then reloads the packs.
 * check reads and updates two fields on the shared core: lastPackCheck for throttling, and
 * packReloading, which blocks further scans until the reload it started completes. Suspect pack
 * IDs come from each resource's source pack and are matched loosely against the selected IDs
 * before removal. An exception anywhere in a scan is logged and that scan is abandoned.
 */
package moe.telvetix.alicemagic.impl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import moe.telvetix.alicemagic.common.AliceMagicCore;
import moe.telvetix.alicemagic.common.api.ToastDisplay;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically scans selected resource packs for fullbright-related overrides and disables them.
 */
public class AntiFullbrightCheckImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger("AliceMagic-Fullbright");
    private final AliceMagicCore core;
    private final ToastDisplay toast;
    private final Minecraft client = Minecraft.getInstance();

    public AntiFullbrightCheckImpl(AliceMagicCore core, ToastDisplay toast) {
        this.core = core;
        this.toast = toast;
    }

    public void check(long now, long interval) {
        // Skips while a pack reload is pending, or until interval has elapsed since the last scan:
        // with interval 5000 and lastPackCheck 1000, now 5999 returns and now 6000 scans. Both
        // values use whatever unit the caller passes.
        if (core.packReloading || (now - core.lastPackCheck < interval)) return;

        // The timestamp is stored before the scan, so a scan that throws or finds nothing still
        // waits a full interval before the next attempt.
        core.lastPackCheck = now;

        try {
            PackRepository packRepository = client.getResourcePackRepository();
            ResourceManager resourceManager = client.getResourceManager();

            // Mutable copy of the selected IDs; disabled packs are removed from it later, and it
            // is handed back to setSelected.
            ArrayList<String> selected = new ArrayList<>(packRepository.getSelectedIds());
            Set<String> toDisable = new LinkedHashSet<>();

            Set<String> nonBuiltinIds = new LinkedHashSet<>();
            for (String id : selected) {
                if (!isBuiltin(id)) {
                    nonBuiltinIds.add(id);
                }
            }

            // With only builtin packs selected nothing could be disabled, so the resource listing
            // is skipped.
            if (nonBuiltinIds.isEmpty()) return;

            Set<String> suspectPackIds = new LinkedHashSet<>();

            String[] banPaths = {
                "shaders",
                "mcpatcher/lightmap",
                "polytone/lightmaps",
            };

            // Any resource under these prefixes in the minecraft namespace marks its source pack
            // as suspect, whatever the file contains.
            for (String path : banPaths) {
                Map<Identifier, Resource> resources =
                    resourceManager.listResources(path, loc -> loc.getNamespace().equals("minecraft"));
                for (Map.Entry<Identifier, Resource> entry : resources.entrySet()) {
                    String packId = entry.getValue().sourcePackId();
                    if (!isBuiltin(packId)) {
                        suspectPackIds.add(packId);
                    }
                }
            }

            Map<Identifier, Resource> modelResources =
                resourceManager.listResources("models/block", loc -> loc.getNamespace().equals("minecraft"));

            // Only the first three non-builtin block models in the map's iteration order are read;
            // the counter is incremented before the limit test, so the fourth such entry ends the
            // loop. A model whose JSON text contains light_emission flags its pack and stops the
            // scan; unreadable entries are skipped.
            int checked = 0;
            for (Map.Entry<Identifier, Resource> entry : modelResources.entrySet()) {
                String packId = entry.getValue().sourcePackId();
                if (isBuiltin(packId)) continue;
                if (checked++ >= 3) break;
                try (InputStream is = entry.getValue().open()) {
                    String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                    if (json.contains("light_emission")) {
                        suspectPackIds.add(packId);
                        break;
                    }
                } catch (Exception ignored) { /* continue scanning other entries */ }
            }

            if (suspectPackIds.isEmpty()) return;

            // Matching is loose: besides equality and the slash-suffix forms, either ID containing
            // the other counts. A suspect file/x therefore matches a selected x, and one suspect
            // can disable several selected packs.
            for (String suspectId : suspectPackIds) {
                for (String selectedId : nonBuiltinIds) {
                    if (selectedId.equals(suspectId)
                            || selectedId.endsWith("/" + suspectId)
                            || suspectId.endsWith("/" + selectedId)
                            || selectedId.contains(suspectId)
                            || suspectId.contains(selectedId)) {
                        toDisable.add(selectedId);
                    }
                }
            }

            if (toDisable.isEmpty()) return;

            // Builds a comma-separated list for the toast; disabling a then b gives "a, b".
            StringBuilder removed = new StringBuilder();
            for (String id : toDisable) {
                selected.remove(id);
                LOGGER.warn("[AliceMagic] Disabled fullbright pack: {}", id);
                if (!removed.isEmpty()) removed.append(", ");
                removed.append(id);
            }

            toast.show(ToastDisplay.Kind.SECURITY, "Security", "Disabled fullbright pack: " + removed);
            // The flag is set before setSelected and cleared only when the reload future
            // completes, so check calls during the reload return at once instead of scanning
            // again.
            core.packReloading = true;
            packRepository.setSelected(selected);
            client.reloadResourcePacks().thenRun(() -> core.packReloading = false);

        } catch (Exception e) {
            LOGGER.warn("[AliceMagic] Shader pack check error: {}", e.getMessage());
        }
    }

    /**
     * Treats null and a fixed set of vanilla, Fabric and mod-provided pack IDs as builtin; these
     * are never scanned for suspects or disabled.
     */
    private static boolean isBuiltin(String id) {
        return id == null
            || id.equals("vanilla")
            || id.equals("fabric")
            || id.startsWith("fabric-")
            || id.startsWith("mod/")
            || id.equals("programmer_art")
            || id.equals("high_contrast")
            || id.equals("bundle");
    }
}
