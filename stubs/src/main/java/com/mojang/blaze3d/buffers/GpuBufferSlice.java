// Stand-in for Minecraft's GpuBufferSlice (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
