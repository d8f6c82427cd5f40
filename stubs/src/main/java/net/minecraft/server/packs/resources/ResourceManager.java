// Stand-in for Minecraft's ResourceManager (host; not rebuilt): looks resources up by id; here over a folder
// or the class path's assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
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
        return Optional.of(new Resource("classpath", () -> {
            InputStream stream = loader.getResourceAsStream(path);
            if (stream == null) {
                throw new java.io.FileNotFoundException(path);
            }
            return stream;
        }));
    };

    static ResourceManager ofFolder(Path root) {
        return id -> {
            Path file = root.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            return Files.isRegularFile(file) ? Optional.of(new Resource(root.toString(), () -> Files.newInputStream(file))) : Optional.empty();
        };
    }
}
