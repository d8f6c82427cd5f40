package com.mivefen.flashreplay.compat.ef;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes {@link EfAnimationJson} animations into a single-folder Minecraft resource pack.
 *
 * <h3>Layout</h3><pre>
 * resourcepacks/flashreplay-animations/
 *   pack.mcmeta
 *   assets/flashreplay/animmodels/animations/&lt;name&gt;.json
 * </pre>
 */
public final class EfAnimationResourcePack {

    /** Folder name of the exported pack under {@code resourcepacks/}. */
    public static final String PACK_DIR_NAME = "flashreplay-animations";

    /**
     * Written verbatim as pack.mcmeta. The pack_format value is fixed here and is not derived from
     * the running game.
     */
    private static final String PACK_MCMETA =
        "{\"pack\": {\"pack_format\": 34, \"description\": \"Flash Replay exported Epic Fight animations\"}}\n";

    private EfAnimationResourcePack() {}

    /**
     * Write one animation into the exported resource pack.
     *
     * @param gameDir   the Minecraft game directory
     * @param name      file stem ({@code <name>.json})
     * @param animationJson the {@link EfAnimationJson#toJson} payload
     * @return the written {@code animations/<name>.json} path
     * @throws IOException if the pack dir / file cannot be written
     */
    public static Path write(Path gameDir, String name, JsonObject animationJson) throws IOException {
        Path packRoot = gameDir.resolve("resourcepacks").resolve(PACK_DIR_NAME);
        Path animations = packRoot.resolve("assets/flashreplay/animmodels/animations");
        // Creating the animations folder also creates packRoot, which the pack.mcmeta write below
        // needs as its parent.
        Files.createDirectories(animations);

        // pack.mcmeta is (re)written on every export.
        DurableFiles.writeTextAtomically(packRoot.resolve("pack.mcmeta"), PACK_MCMETA);

        // The name is used as given, so exporting the same name again replaces the earlier file.
        Path file = animations.resolve(name + ".json");
        // Pretty printing only changes whitespace; the JSON content is exactly what toJson
        // produced.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        DurableFiles.writeTextAtomically(file, gson.toJson(animationJson));
        return file;
    }
}
