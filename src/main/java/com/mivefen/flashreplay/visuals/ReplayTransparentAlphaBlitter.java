package com.mivefen.flashreplay.visuals;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Objects;

/**
 * Holds an optional offscreen alpha-mask target used for transparent round exports.
 */
public final class ReplayTransparentAlphaBlitter {
    private RenderTarget alphaMaskTarget;

    /**
     * Nulling the field after destroying the buffers makes repeated calls do nothing.
     */
    public void close() {
        if (alphaMaskTarget != null) {
            alphaMaskTarget.destroyBuffers();
            alphaMaskTarget = null;
        }
    }

    /**
     * Only validates {@code mainTarget}; no blit is performed.
     */
    public void blitRoundedAlpha(RenderTarget mainTarget, boolean onOsx) {
        Objects.requireNonNull(mainTarget, "mainTarget");
    }
}
