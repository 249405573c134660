// Stand-in for Minecraft's resource manager, which can't be had here: it serves the packs that
// were selected at the last reload.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

public class ResourceManager {
    private final PackRepository repository;
    private volatile List<String> packs = List.of();

    public ResourceManager(PackRepository repository) {
        this.repository = repository;
    }

    /**
     * Only swaps the pack list; unlike the game's resource reload, no reload listeners are run.
     */
    public void reload(Collection<String> selected) {
        packs = List.copyOf(selected);
    }

    /** Files under assets/<namespace>/<path> of each pack; a later pack's file wins. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        for (String packId : packs) {
            Path root = repository.packFolder(packId);
            if (!Files.isDirectory(root.resolve("assets"))) continue;
            try (Stream<Path> namespaces = Files.list(root.resolve("assets"))) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    String namespace = ns.getFileName().toString().replace("/", "");
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String rel = ns.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.fromNamespaceAndPath(namespace, rel);
                            if (filter.test(id)) found.put(id, new Resource(packId, file));
                        });
                    }
                }
            } catch (IOException ignored) {
                // an unreadable pack adds nothing
            }
        }
        return found;
    }
}
