package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;

import imgui.lordbanana.extension.imguiknobs.ImGuiKnobs;
import imgui.lordbanana.extension.imguiknobs.flag.ImGuiKnobVariant;
import imgui.lordbanana.type.ImFloat;

/**
 * Runtime facade over the optional ImGuiKnobs bridge.
 *
 * <p>The camera HUD remains usable with scrub widgets when the knobs extension is missing. Callers use this class as
 * the single boundary for availability checks, state, and fallbacks.</p>
 */
public final class CameraHudKnobs {
    /**
     * NaN never equals itself, so callers must test results with changed() rather than ==.
     */
    public static final float UNCHANGED = Float.NaN;

    private static final float KNOB_SIZE = 46.0f;
    private static final int KNOB_FLAGS = 12;
    private static final int DEFAULT_STEPS = 10;

    /**
     * Shared scratch values: floatControl overwrites them on every call, so they are valid only
     * within that call.
     */
    private static final ImFloat KNOB_SCRATCH = new ImFloat();
    private static final float[] SCRUB_SCRATCH = new float[1];
    /**
     * Resolved once, when the class is initialized.
     */
    private static final boolean AVAILABLE = resolveAvailable();

    private static boolean useKnobHud = false; // knobs are opt-in; scrub widgets are the default
    private static boolean runtimeSmokeRenderedActiveKnob = false;

    private CameraHudKnobs() {
    }

    /**
     * Catching Throwable also treats linkage errors as a missing extension.
     */
    private static boolean resolveAvailable() {
        try {
            // initialize=false only checks that the class is present, without running its static
            // initialization.
            Class.forName("imgui.lordbanana.extension.imguiknobs.ImGuiKnobs", false, CameraHudKnobs.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            // Optional dependency missing. Callers fall back to scrub widgets.
            return false;
        }
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    public static boolean useKnobHud() {
        return useKnobHud;
    }

    public static void setUseKnobHud(boolean value) {
        useKnobHud = value;
    }

    public static boolean isActive() {
        return useKnobHud && AVAILABLE;
    }

    /** {@link #floatControl} returns {@code NaN} when the value was left unchanged. */
    public static boolean changed(float controlResult) {
        return !Float.isNaN(controlResult);
    }

    /** Reset the per-smoke flag before toggling or driving a frame sequence. */
    public static void resetRuntimeSmokeRenderedActiveKnob() {
        runtimeSmokeRenderedActiveKnob = false;
    }

    /** Runtime-smoke sanity flag: {@code true} once any knob was actually drawn since the last reset. */
    public static boolean hasRuntimeSmokeRenderedActiveKnob() {
        return runtimeSmokeRenderedActiveKnob;
    }

    /**
     * Draws a knob, or a scrub field when knob mode is inactive, and returns the new value only when it changed;
     * otherwise returns {@link #UNCHANGED} (= {@code NaN}). Knob values are clamped to {@code [min, max]}.
     */
    public static float floatControl(String id, float value, float speed, float min, float max, String format) {
        if (isActive()) {
            KNOB_SCRATCH.set(value);
            boolean changed = ImGuiKnobs.knob(id, KNOB_SCRATCH, min, max, speed, format, ImGuiKnobVariant.Wiper, KNOB_SIZE, KNOB_FLAGS, DEFAULT_STEPS);
            // Set whenever a knob is drawn, whether or not its value changed.
            runtimeSmokeRenderedActiveKnob = true;
            return changed ? clamp(KNOB_SCRATCH.get(), min, max) : UNCHANGED;
        }

        SCRUB_SCRATCH[0] = value;
        // No clamp on this path; the result is whatever scrubFloat left in the scratch value.
        return ImGuiHelper.scrubFloat(id, SCRUB_SCRATCH, speed, min, max, format) ? SCRUB_SCRATCH[0] : UNCHANGED;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
