// Stand-in for Minecraft's MeshData (host; not rebuilt): the built vertex count, nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    public MeshData(VertexFormat.Mode mode, int vertexCount) {
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    @Override
    public void close() {}
}
