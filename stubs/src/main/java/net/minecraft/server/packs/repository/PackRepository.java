// Stand-in for Minecraft's resource pack list, which can't be had here: the built-in "vanilla",
// served from the game's own vanilla/ resources, and each folder in <gameDir>/resourcepacks as
// "file/<name>".
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private static final String VANILLA = "vanilla";
    private static final String FOLDER_PREFIX = "file/";

    private final Path folder;
    private volatile List<String> selected = List.of(VANILLA);

    public PackRepository(Path folder) {
        this.folder = folder;
    }

    public List<String> getAvailableIds() {
        List<String> ids = new ArrayList<>(List.of(VANILLA));
        try (Stream<Path> dirs = Files.list(folder)) {
            dirs.filter(Files::isDirectory).map(p -> FOLDER_PREFIX + p.getFileName()).sorted().forEach(ids::add);
        } catch (IOException ignored) {
            // no resourcepacks folder: only the built-in pack
        }
        return ids;
    }

    /** Bottom to top: a later pack overrides an earlier one. */
    public Collection<String> getSelectedIds() {
        return selected;
    }

    /** Unknown ids are dropped and the built-in pack always stays at the bottom. */
    public void setSelected(Collection<String> ids) {
        List<String> available = getAvailableIds();
        List<String> next = new ArrayList<>(List.of(VANILLA));
        for (String id : ids) {
            if (available.contains(id) && !next.contains(id)) next.add(id);
        }
        selected = List.copyOf(next);
    }

    /** The pack's root folder, which for the built-in pack may lie inside the game's jar. */
    public Path packFolder(String id) {
        if (id.startsWith(FOLDER_PREFIX)) return folder.resolve(id.substring(FOLDER_PREFIX.length()));
        try {
            URI uri = PackRepository.class.getResource("/" + VANILLA).toURI();
            if (!uri.getScheme().equals("jar")) return Path.of(uri);
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // opened by an earlier call
            }
            return Path.of(uri);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
