package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;

/**
 * A float slider that reports only changes: it returns the new value on the frame the user moved
 * it, else {@link #UNCHANGED} (= {@code NaN}), so callers write back only after
 * {@link #changed(float)}.
 */
public final class ReplayUISlider {
    /** NaN never equals itself, so callers must test results with changed() rather than ==. */
    public static final float UNCHANGED = Float.NaN;

    private static final float[] SCRATCH = new float[1];

    private ReplayUISlider() {}

    /** A slider filling the remaining width. */
    public static float render(String id, String label, float value, float min, float max, String format) {
        return render(id, label, value, min, max, format, -Float.MIN_VALUE, true);
    }

    /**
     * @param label shown as the hover tooltip when not empty (callers draw their own row label)
     * @param enabled a disabled slider is drawn greyed out and never reports a change
     */
    public static float render(String id, String label, float value, float min, float max, String format,
                               float width, boolean enabled) {
        if (!enabled) {
            ImGui.beginDisabled();
        }
        SCRATCH[0] = value;
        ImGui.setNextItemWidth(width);
        boolean changed = ImGui.sliderFloat(id, SCRATCH, min, max, format);
        if (!enabled) {
            ImGui.endDisabled();
        }
        if (label != null && !label.isEmpty() && ImGui.isItemHovered()) {
            ImGui.setTooltip(label);
        }
        return changed && enabled ? Math.max(min, Math.min(max, SCRATCH[0])) : UNCHANGED;
    }

    public static boolean changed(float sliderResult) {
        return !Float.isNaN(sliderResult);
    }
}
