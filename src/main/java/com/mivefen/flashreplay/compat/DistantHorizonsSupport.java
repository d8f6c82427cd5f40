package com.mivefen.flashreplay.compat;

import com.mivefen.flashreplay.FlashReplay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Finds the Distant Horizons cache folders of the world being recorded, keyed by dimension, so
 * the recording can carry them. Distant Horizons keeps its database files (named
 * "DistantHorizons*") in each dimension's data folder of a local world, and for a server in a
 * per-dimension folder under "Distant_Horizons_server_data/&lt;server&gt;". Only folders that hold
 * such files are listed.
 */
public final class DistantHorizonsSupport {
    private static final String SERVER_DATA_FOLDER = "Distant_Horizons_server_data";
    private static final String DATABASE_PREFIX = "DistantHorizons";

    private DistantHorizonsSupport() {
    }

    public static Map<String, File> getDimensionPaths() {
        Map<String, File> paths = new TreeMap<>();
        try {
            IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
            if (server != null) {
                Path worldRoot = server.getWorldPath(LevelResource.ROOT);
                for (ServerLevel level : server.getAllLevels()) {
                    Identifier dimension = level.dimension().identifier();
                    Path dataFolder = dimensionFolder(worldRoot, dimension).resolve("data");
                    if (holdsDatabase(dataFolder)) {
                        paths.put(dimension.toString(), dataFolder.toFile());
                    }
                }
            } else {
                // The server folder written to last is the one of the current connection.
                Optional<Path> serverFolder = newestFolder(FMLPaths.GAMEDIR.get().resolve(SERVER_DATA_FOLDER));
                if (serverFolder.isPresent()) {
                    try (Stream<Path> dimensions = Files.list(serverFolder.get())) {
                        dimensions.filter(DistantHorizonsSupport::holdsDatabase)
                                .forEach(folder -> paths.put(folder.getFileName().toString(), folder.toFile()));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            FlashReplay.LOGGER.warn("Unable to find the Distant Horizons cache folders", e);
        }
        return paths;
    }

    /**
     * The game's own layout: the overworld in the world folder, the nether in DIM-1, the end in
     * DIM1 and every other dimension under dimensions/&lt;namespace&gt;/&lt;path&gt;.
     */
    private static Path dimensionFolder(Path worldRoot, Identifier dimension) {
        if ("minecraft".equals(dimension.getNamespace())) {
            switch (dimension.getPath()) {
                case "overworld" -> {
                    return worldRoot;
                }
                case "the_nether" -> {
                    return worldRoot.resolve("DIM-1");
                }
                case "the_end" -> {
                    return worldRoot.resolve("DIM1");
                }
                default -> {
                }
            }
        }
        return worldRoot.resolve("dimensions").resolve(dimension.getNamespace()).resolve(dimension.getPath());
    }

    private static boolean holdsDatabase(Path folder) {
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.anyMatch(file -> Files.isRegularFile(file) && file.getFileName().toString().startsWith(DATABASE_PREFIX));
        } catch (IOException e) {
            return false;
        }
    }

    private static Optional<Path> newestFolder(Path parent) throws IOException {
        if (!Files.isDirectory(parent)) {
            return Optional.empty();
        }
        try (Stream<Path> folders = Files.list(parent)) {
            return folders.filter(Files::isDirectory).max(Comparator.comparingLong(DistantHorizonsSupport::lastModified));
        }
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }
}
