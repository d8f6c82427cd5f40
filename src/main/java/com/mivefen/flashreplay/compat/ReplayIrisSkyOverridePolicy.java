package com.mivefen.flashreplay.compat;

import java.util.Map;

/**
 * Decides whether a named Iris {@code WorldRenderingPhase} should be
 * skipped, given the current export settings.
 *
 * <p>Pure-logic class: no Minecraft / Iris imports. Callers pass in
 * pre-read booleans so the policy stays decoupled from runtime state.
 */
public final class ReplayIrisSkyOverridePolicy {

    /**
     * Sky-related Iris render phases, mirrored locally so the policy
     * doesn't depend on Iris types.
     */
    public enum IrisSkyPhase {
        /**
         * Constant names match Iris constant names so that mapWorldRenderingPhase can switch on
         * name().
         */
        SKY, CUSTOM_SKY,
        HORIZON, SUN, MOON, STARS, SUNSET,
        VOID, CLOUDS
    }

    private ReplayIrisSkyOverridePolicy() {
    }

    /**
     * Map an Iris {@code WorldRenderingPhase} constant's {@code name()}
     * to the local {@link IrisSkyPhase} enum. Returns {@code null} for
     * any phase the policy doesn't classify.
     *
     * @param worldRenderingPhaseName {@code name()} of the Iris enum
     *                                constant, or {@code null}
     * @return                        the mirror enum value, or
     *                                {@code null} for unclassified
     *                                phases
     */
    public static IrisSkyPhase mapWorldRenderingPhase(String worldRenderingPhaseName) {
        if (worldRenderingPhaseName == null) return null;
        // Matching is exact and case-sensitive. Unknown names yield null, which both suppression
        // checks treat as "do not suppress".
        return switch (worldRenderingPhaseName) {
            case "SKY" -> IrisSkyPhase.SKY;
            case "CUSTOM_SKY" -> IrisSkyPhase.CUSTOM_SKY;
            case "CLOUDS" -> IrisSkyPhase.CLOUDS;
            case "VOID" -> IrisSkyPhase.VOID;
            case "SUN" -> IrisSkyPhase.SUN;
            case "STARS" -> IrisSkyPhase.STARS;
            case "MOON" -> IrisSkyPhase.MOON;
            case "SUNSET" -> IrisSkyPhase.SUNSET;
            default -> null;
        };
    }

    /**
     * Decide whether the Iris phase-draw should be suppressed.
     *
     * @param renderSky            current export's {@code renderSky} flag
     * @param irisAvailable        whether Iris is loaded
     * @param shaderPackInUse      whether Iris has a shader pack
     *                             currently active
     * @param phase                one of the {@link IrisSkyPhase} values,
     *                             or {@code null} for "not a sky phase,
     *                             do not suppress"
     * @param transparentExport    whether the export has a transparent
     *                             background; when on, the phase is
     *                             suppressed even if renderSky is on
     * @return                     {@code true} iff the call site should
     *                             cancel the phase
     */
    public static boolean shouldSuppressIrisPhase(
            boolean renderSky,
            boolean irisAvailable,
            boolean shaderPackInUse,
            IrisSkyPhase phase,
            boolean transparentExport
    ) {
        // Once the phase is non-null, its value does not change the outcome. With renderSky true
        // and transparent false the result is false; with transparent true it is true.
        if (phase == null) return false;
        if (!irisAvailable) return false;
        if (!shaderPackInUse) return false;
        // Suppress when the sky is hidden or the export is transparent.
        return !renderSky || transparentExport;
    }

    /**
     * Export-aware overload that looks the phase up in a precomputed
     * per-phase suppression map.
     *
     * @param exportRunning         whether an export job is currently running
     * @param irisPhaseSuppression  map of {@link IrisSkyPhase} -> suppress
     *                              flag, or {@code null} (never suppresses)
     * @param phase                 phase to query, or null for non-sky
     *                              phases (always passes through)
     * @return                      {@code true} iff the call site should cancel
     */
    public static boolean shouldSuppressIrisPhase(
            boolean exportRunning,
            Map<IrisSkyPhase, Boolean> irisPhaseSuppression,
            IrisSkyPhase phase) {
        // With no export, a non-sky phase or no map, the phase always passes through.
        if (!exportRunning || phase == null || irisPhaseSuppression == null) {
            return false;
        }
        // A phase that is absent, or mapped to null or false, is not suppressed.
        // Boolean.TRUE.equals avoids unboxing a null value.
        return Boolean.TRUE.equals(irisPhaseSuppression.get(phase));
    }

    /**
     * Returns {@code true} iff the override is active. Equivalent to
     * {@code shouldSuppressIrisPhase(renderSky, irisAvailable,
     * shaderPackInUse, IrisSkyPhase.SKY, transparentExport)}.
     */
    public static boolean isOverrideActive(
            boolean renderSky,
            boolean irisAvailable,
            boolean shaderPackInUse,
            boolean transparentExport
    ) {
        return shouldSuppressIrisPhase(
                renderSky,
                irisAvailable,
                shaderPackInUse,
                IrisSkyPhase.SKY,
                transparentExport
        );
    }

    /**
     * Classifies the Iris compat state using {@link #isOverrideActive}.
     */
    public static ReplayIrisCompatState classifyCompatState(
            boolean renderSky,
            boolean irisAvailable,
            boolean shaderPackInUse,
            boolean transparentExport
    ) {
        // The same Iris flags feed both calls, so IRIS_OVERRIDDEN results only when Iris is
        // loaded, a pack is in use, and either the sky is hidden or the export is transparent.
        boolean overrideActive = isOverrideActive(renderSky, irisAvailable, shaderPackInUse, transparentExport);
        return ReplayIrisCompatState.classify(irisAvailable, shaderPackInUse, overrideActive);
    }
}
