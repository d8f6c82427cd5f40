// Stand-in for Minecraft's MultiBufferSource (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new BufferBuilder(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }

        /**
         * Draws nothing; Minecraft's endBatch draws and clears the pending buffers.
         */
        public void endBatch() {}

        public void endBatch(RenderType renderType) {}
    }
}
