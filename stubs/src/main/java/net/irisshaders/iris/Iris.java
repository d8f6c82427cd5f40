// Stand-in for Iris's Iris class (other mod's API): the shader mod's global state (no shader is ever loaded here).
package net.irisshaders.iris;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.pipeline.PipelineManager;

import org.jetbrains.annotations.Nullable;

public class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    private static final IrisConfig CONFIG = new IrisConfig();

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    public static IrisConfig getIrisConfig() {
        return CONFIG;
    }

    public static String getCurrentDimension() {
        return "minecraft:overworld";
    }

    /** A folder or a .zip file can hold a shader pack. */
    public static boolean isValidShaderpack(Path pack) {
        return Files.isDirectory(pack) || pack.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".zip");
    }

    @Nullable
    public static String getCurrentPackName() {
        return CONFIG.areShadersEnabled() ? CONFIG.getShaderPackName().orElse(null) : null;
    }

    public static void reload() throws IOException {
        PIPELINE_MANAGER.destroyPipeline();
    }
}
