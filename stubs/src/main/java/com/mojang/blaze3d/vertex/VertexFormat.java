// Stand-in for Minecraft's VertexFormat (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override
    public String toString() { return this.name; }

    public enum Mode {
        LINES(2), DEBUG_LINES(2), TRIANGLES(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) { this.primitiveLength = primitiveLength; }
    }
}
