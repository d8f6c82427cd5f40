// Stand-in for Minecraft's RenderPipelines (host; not rebuilt): the named pipelines FlashReplay uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().withLocation("pipeline/gui_textured").build();
    public static final RenderPipeline END_SKY = RenderPipeline.builder().withLocation("pipeline/end_sky").build();
    public static final RenderPipeline LINES = RenderPipeline.builder().withLocation("pipeline/lines").build();
}
