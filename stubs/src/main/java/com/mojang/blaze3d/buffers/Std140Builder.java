// Stand-in for Minecraft's Std140Builder (host; not rebuilt): writes std140-aligned uniform values.
package com.mojang.blaze3d.buffers;

import org.lwjgl.system.MemoryStack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    private void align(int alignment) {
        int pos = this.buffer.position();
        this.buffer.position((pos + alignment - 1) / alignment * alignment);
    }

    public Std140Builder putFloat(float value) {
        align(4);
        this.buffer.putFloat(value);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        this.buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public ByteBuffer get() {
        return this.buffer.flip();
    }
}
