// Stand-in for Minecraft's CubeListBuilder (host; not rebuilt): collects a part's boxes.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    public final List<CubeDefinition> cubes = new ArrayList<>();

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public List<CubeDefinition> getCubes() { return List.copyOf(this.cubes); }
}
