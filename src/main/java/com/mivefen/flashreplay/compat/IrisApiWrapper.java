package com.mivefen.flashreplay.compat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Wrapper around Iris's API and runtime; every call swallows failures.
 */
public class IrisApiWrapper {
    /**
     * Other methods do not check this. They rely on catching Throwable, which also covers linkage
     * errors when Iris classes are absent.
     */
    public static boolean isIrisAvailable() {
        return ModList.get().isLoaded("iris");
    }

    public static boolean isShaderPackInUse() {
        try {
            return IrisApi.getInstance().isShaderPackInUse();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Ensures Iris has a pipeline prepared for the current dimension.
     * No-ops if a pipeline is already present.
     */
    public static void ensurePipelinePreparedForExport() {
        try {
            PipelineManager pipelineManager = Iris.getPipelineManager();
            // An existing pipeline is left untouched.
            if (pipelineManager.getPipelineNullable() == null) {
                pipelineManager.preparePipeline(Iris.getCurrentDimension());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Destroys and recreates the pipeline for the current dimension.
     */
    public static void rebuildPipelineForResize() {
        try {
            PipelineManager pipelineManager = Iris.getPipelineManager();
            // Unlike ensurePipelinePreparedForExport, this always replaces any existing pipeline.
            pipelineManager.destroyPipeline();
            pipelineManager.preparePipeline(Iris.getCurrentDimension());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns file names of valid packs in GAMEDIR/shaderpacks, sorted case-insensitively. The
     * list is empty if the directory is missing or listing fails.
     */
    public static List<String> listShaderPacks() {
        List<String> packs = new ArrayList<>();
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("shaderpacks");
            if (!Files.isDirectory(dir)) return packs;
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Iris::isValidShaderpack)
                        .map(p -> p.getFileName().toString())
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .forEach(packs::add);
            }
        } catch (Throwable ignored) {
        }
        return packs;
    }

    public static String currentShaderPackName() {
        try {
            String name = Iris.getCurrentPackName();
            // Both no pack and a failure give "".
            return name == null ? "" : name;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Switches to the named shader pack, enables shaders, saves the config and reloads Iris.
     */
    public static boolean applyShaderPack(String packName) {
        // Returns true only if every step, reload included, completes. A failure partway leaves
        // the earlier config changes in place.
        try {
            Iris.getIrisConfig().setShaderPackName(packName);
            Iris.getIrisConfig().setShadersEnabled(true);
            Iris.getIrisConfig().save();
            Iris.reload();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Enables or disables shaders and applies immediately.
     * Returns the previous enabled state so the caller can restore it.
     */
    public static boolean setShadersEnabled(boolean enabled) {
        boolean prev;
        try {
            prev = IrisApi.getInstance().getConfig().areShadersEnabled();
        } catch (Throwable ignored) {
            // Reading failed, so the requested value is returned. Restoring with it re-applies
            // that value rather than the real earlier state.
            return enabled;
        }
        try {
            // A failure to apply is ignored, and the earlier state is still returned.
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(enabled);
        } catch (Throwable ignored) {
        }
        return prev;
    }
}
