// Stand-in for Minecraft's ResourceManager (host; not rebuilt): looks resources up by id; CLASS_PATH finds the mods' own assets.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Resources from the class path (the mod's own assets). */
    ResourceManager CLASS_PATH = id -> {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader.getResource(path) == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource(() -> {
            InputStream stream = loader.getResourceAsStream(path);
            if (stream == null) {
                throw new java.io.FileNotFoundException(path);
            }
            return stream;
        }));
    };
}
