// Stand-in for Minecraft's RenderType (host; not rebuilt): a named setup; draw() closes the mesh without drawing.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.MeshData;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public void draw(MeshData mesh) {
        mesh.close();
    }

    @Override
    public String toString() { return this.name; }
}
