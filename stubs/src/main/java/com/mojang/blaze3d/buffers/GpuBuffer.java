// Stand-in for Minecraft's GpuBuffer (host; not rebuilt): a buffer held in memory, only the members FlashReplay calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_UNIFORM = 128;

    private final int usage;
    private final long size;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
        // The contents live in a direct ByteBuffer in memory here, unlike Minecraft's buffers,
        // which are GPU-side.
        this.data = ByteBuffer.allocateDirect(Math.toIntExact(size));
    }

    public long size() { return this.size; }
    public int usage() { return this.usage; }
    public boolean isClosed() { return this.closed; }
    public ByteBuffer data() { return this.data; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, this.size); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }

    @Override
    public void close() { this.closed = true; }

    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }
}
