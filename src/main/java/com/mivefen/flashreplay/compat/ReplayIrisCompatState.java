package com.mivefen.flashreplay.compat;

/**
 * How Flash Replay's Iris sky override relates to the current Iris state.
 *
 * <ul>
 *   <li>{@link #NO_IRIS} - Iris isn't loaded</li>
 *   <li>{@link #IRIS_NO_SHADERPACK} - Iris is loaded but no shader pack
 *       is active</li>
 *   <li>{@link #IRIS_OVERRIDDEN} - Iris is loaded, a pack is active and
 *       the sky override is active</li>
 *   <li>{@link #IRIS_PASSTHROUGH} - Iris is loaded and a pack is active,
 *       but the override is not active</li>
 * </ul>
 *
 * <p>Pure-logic class - no Minecraft / Iris imports.
 */
public enum ReplayIrisCompatState {
    NO_IRIS,
    IRIS_NO_SHADERPACK,
    IRIS_OVERRIDDEN,
    IRIS_PASSTHROUGH;

    /**
     * {@code true} iff Flash Replay's sky override is active.
     */
    public boolean isOverriding() {
        return this == IRIS_OVERRIDDEN;
    }

    /**
     * Single classification entry point.
     *
     * @param irisLoaded       {@code true} iff the Iris mod is loaded
     * @param shaderPackActive {@code true} iff Iris has a shader pack
     *                         currently active
     * @param overrideActive   {@code true} iff the sky override is active
     */
    public static ReplayIrisCompatState classify(
            boolean irisLoaded,
            boolean shaderPackActive,
            boolean overrideActive
    ) {
        // Order decides precedence. Missing Iris wins over the pack flag, and a missing pack wins
        // over the override flag. For example, classify(false, true, true) gives NO_IRIS.
        if (!irisLoaded) return NO_IRIS;
        if (!shaderPackActive) return IRIS_NO_SHADERPACK;
        return overrideActive ? IRIS_OVERRIDDEN : IRIS_PASSTHROUGH;
    }
}
