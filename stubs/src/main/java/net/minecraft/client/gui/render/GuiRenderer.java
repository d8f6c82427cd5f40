// Stand-in for Minecraft's GuiRenderer (host; not rebuilt): draws nothing.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import java.util.List;

/**
 * Every constructor argument is ignored and render draws nothing, unlike the game's renderer; only
 * the frame counter ever changes.
 */
public class GuiRenderer implements AutoCloseable {
    private int frameNumber;

    public GuiRenderer(GuiRenderState renderState, MultiBufferSource.BufferSource bufferSource, SubmitNodeStorage submitNodeStorage,
                       FeatureRenderDispatcher featureRenderDispatcher, List<?> pictureInPictureRenderers) {
    }

    public void render(GpuBufferSlice fogBuffer) {}

    public void incrementFrameNumber() { this.frameNumber++; }

    @Override
    public void close() {}
}
