// Stand-in for Minecraft's CommandEncoder (host; not rebuilt): copies between the in-memory textures and buffers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

public class CommandEncoder {
    /** clearColor is ARGB; the texture holds R, G, B, A bytes. */
    public void clearColorAndDepthTextures(GpuTexture colorTexture, int clearColor, GpuTexture depthTexture, double clearDepth) {
        if (colorTexture != null) {
            ByteBuffer pixels = colorTexture.pixels();
            byte[] rgba = {(byte) (clearColor >> 16), (byte) (clearColor >> 8), (byte) clearColor, (byte) (clearColor >>> 24)};
            for (int i = 0; i + 3 < pixels.capacity(); i += 4) {
                pixels.put(i, rgba[0]).put(i + 1, rgba[1]).put(i + 2, rgba[2]).put(i + 3, rgba[3]);
            }
        }
    }

    /** Copies the texture's bytes (rows as stored) into the buffer at the offset, then runs the callback. */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable dataUploadedCallback, int mipLevel) {
        ByteBuffer src = texture.pixels().duplicate().clear();
        ByteBuffer dst = buffer.data().duplicate().clear().position(Math.toIntExact(offset));
        if (src.remaining() > dst.remaining()) {
            throw new IllegalArgumentException("Buffer is too small for the texture copy");
        }
        dst.put(src);
        dataUploadedCallback.run();
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        ByteBuffer view = buffer.data().duplicate().clear();
        ByteBuffer data = write ? view : view.asReadOnlyBuffer();
        return new GpuBuffer.MappedView() {
            @Override
            public ByteBuffer data() { return data; }

            @Override
            public void close() {}
        };
    }

    public GpuFence createFence() {
        return new GpuFence() {
            @Override
            public boolean awaitCompletion(long timeoutMs) { return true; }

            @Override
            public void close() {}
        };
    }
}
