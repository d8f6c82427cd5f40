package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.compat.ReplayIrisSkyOverridePolicy;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * What an export frame must look like whatever the shader pack does: for each Iris sky phase,
 * whether it is suppressed (sky hidden or transparent output with a pack in use).
 */
public record ExportVisualInvariantPlan(Map<ReplayIrisSkyOverridePolicy.IrisSkyPhase, Boolean> irisPhaseSuppression) {

    public ExportVisualInvariantPlan {
        irisPhaseSuppression = Collections.unmodifiableMap(new EnumMap<>(irisPhaseSuppression));
    }

    /**
     * Only the sky, transparency and Iris arguments decide the sky phases; the world, HUD, tick
     * rate and offset arguments after them leave the sky as it is.
     */
    public static ExportVisualInvariantPlan forReplayExport(boolean renderSky, boolean transparent, int skyRgb,
                                                            boolean irisAvailable, boolean shaderPackInUse,
                                                            boolean renderWorld, boolean renderHud, boolean freezeTime,
                                                            double serverTickrate, double clientTickrate,
                                                            int timeOffset, int weatherOffset) {
        Map<ReplayIrisSkyOverridePolicy.IrisSkyPhase, Boolean> phases = new EnumMap<>(ReplayIrisSkyOverridePolicy.IrisSkyPhase.class);
        for (ReplayIrisSkyOverridePolicy.IrisSkyPhase phase : ReplayIrisSkyOverridePolicy.IrisSkyPhase.values()) {
            phases.put(phase, ReplayIrisSkyOverridePolicy.shouldSuppressIrisPhase(renderSky, irisAvailable, shaderPackInUse, phase, transparent));
        }
        return new ExportVisualInvariantPlan(phases);
    }

    public boolean suppressesAnyIrisSkyPhase() {
        return irisPhaseSuppression.containsValue(Boolean.TRUE);
    }
}
