// Stand-in for Iris's PipelineManager (other mod's API): holds the shader pipeline of the current dimension.
package net.irisshaders.iris.pipeline;

import org.jetbrains.annotations.Nullable;

public class PipelineManager {
    @Nullable
    private Object pipeline;

    @Nullable
    public Object getPipelineNullable() {
        return pipeline;
    }

    /** No shaders are compiled by the stand-in: the pipeline is a marker of the dimension it was made for. */
    public Object preparePipeline(Object dimension) {
        pipeline = "pipeline:" + dimension;
        return pipeline;
    }

    public void destroyPipeline() {
        pipeline = null;
    }
}
