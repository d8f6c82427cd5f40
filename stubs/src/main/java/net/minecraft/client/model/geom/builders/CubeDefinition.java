// Stand-in for Minecraft's CubeDefinition (host; not rebuilt): one box of a part, kept as data.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import java.util.Set;

public final class CubeDefinition {
    private final String comment;
    private final float texU, texV;
    private final float originX, originY, originZ;
    private final float width, height, depth;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final float texScaleU, texScaleV;
    private final Set<Direction> visibleFaces;

    public CubeDefinition(String comment, float texU, float texV, float originX, float originY, float originZ,
                          float width, float height, float depth, CubeDeformation grow, boolean mirror,
                          float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
        this.comment = comment;
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
        this.texScaleU = texScaleU;
        this.texScaleV = texScaleV;
        this.visibleFaces = visibleFaces;
    }

    public Set<Direction> visibleFaces() { return this.visibleFaces; }
    public float texU() { return this.texU; }
    public float texV() { return this.texV; }
    public boolean mirror() { return this.mirror; }

    /**
     * Only the bounds are computed here: texWidth and texHeight are ignored and mirror, texture
     * offset, texture scale and visible faces are unused, whereas Minecraft passes them on to map
     * the texture.
     */
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(this.originX - this.grow.growX, this.originY - this.grow.growY, this.originZ - this.grow.growZ,
                this.originX + this.width + this.grow.growX, this.originY + this.height + this.grow.growY,
                this.originZ + this.depth + this.grow.growZ);
    }
}
