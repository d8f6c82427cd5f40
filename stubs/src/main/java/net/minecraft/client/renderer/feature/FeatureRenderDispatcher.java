// Stand-in for Minecraft's FeatureRenderDispatcher (host; not rebuilt): renders nothing.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.AtlasManager;

public class FeatureRenderDispatcher implements AutoCloseable {
    /**
     * Every argument is ignored; nothing is stored or rendered.
     */
    public FeatureRenderDispatcher(SubmitNodeStorage submitNodeStorage, BlockRenderDispatcher blockRenderer,
                                   MultiBufferSource.BufferSource bufferSource, AtlasManager atlasManager,
                                   OutlineBufferSource outlineBufferSource, MultiBufferSource.BufferSource crumblingBufferSource, Font font) {
    }

    public void endFrame() {}

    @Override
    public void close() {}
}
