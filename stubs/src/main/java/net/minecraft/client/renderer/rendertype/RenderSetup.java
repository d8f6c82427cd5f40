// Stand-in for Minecraft's RenderSetup (host; not rebuilt): a pipeline and its named textures.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;

    private RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures) {
        this.pipeline = pipeline;
        this.textures = textures;
    }

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public RenderPipeline pipeline() { return this.pipeline; }
    public Map<String, Identifier> textures() { return this.textures; }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();

        private Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String sampler, Identifier texture) {
            this.textures.put(sampler, texture);
            return this;
        }

        public RenderSetup createRenderSetup() { return new RenderSetup(this.pipeline, Map.copyOf(this.textures)); }
    }
}
