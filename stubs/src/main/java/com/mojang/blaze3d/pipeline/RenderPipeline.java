// Stand-in for Minecraft's RenderPipeline (host; not rebuilt): a named description, nothing is compiled.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String location;
    private final boolean depthWrite;

    private RenderPipeline(String location, boolean depthWrite) {
        this.location = location;
        this.depthWrite = depthWrite;
    }

    public static Builder builder() { return new Builder(); }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.location = this.location;
        builder.depthWrite = this.depthWrite;
        return builder;
    }

    public static class Builder {
        private String location;
        private boolean depthWrite = true;

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withDepthWrite(boolean depthWrite) {
            this.depthWrite = depthWrite;
            return this;
        }

        /**
         * Builds without checks here; Minecraft's builder throws IllegalStateException when the
         * location is missing.
         */
        public RenderPipeline build() { return new RenderPipeline(this.location, this.depthWrite); }
    }
}
