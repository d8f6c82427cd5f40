// Stand-in for Minecraft's BufferBuilder (host; not rebuilt): counts vertices; build() gives a MeshData or null when empty.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Only a count is kept; Minecraft writes each vertex and its attributes into memory.
        this.vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) { return this; }

    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) { return this; }

    public MeshData build() {
        return this.vertices == 0 ? null : new MeshData(this.mode, this.vertices);
    }
}
