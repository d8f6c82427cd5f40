// Stand-in for Minecraft's GpuFence (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d.buffers;

public interface GpuFence extends AutoCloseable {
    boolean awaitCompletion(long timeoutMs);

    @Override
    void close();
}
