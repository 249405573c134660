// Stand-in for Fabric Loader's mod container, which can't be had here: a mod's id, version,
// origin and fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

public final class ModContainer {
    private final Metadata metadata;
    private final Origin origin;
    private final JsonObject json;

    public ModContainer(String id, String version, List<Path> paths, JsonObject json) {
        this.metadata = new Metadata(id, version);
        this.origin = () -> paths;
        this.json = json;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Origin getOrigin() {
        return origin;
    }

    public JsonObject json() {
        return json;
    }

    public static final class Metadata {
        private final String id;
        private final Version version;

        private Metadata(String id, String version) {
            this.id = id;
            this.version = () -> version;
        }

        public String getId() {
            return id;
        }

        public Version getVersion() {
            return version;
        }
    }

    @FunctionalInterface
    public interface Version {
        String getFriendlyString();
    }

    @FunctionalInterface
    public interface Origin {
        List<Path> getPaths();
    }
}
