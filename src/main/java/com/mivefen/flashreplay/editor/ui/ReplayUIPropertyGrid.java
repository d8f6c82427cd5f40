package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.flag.ImGuiTableFlags;

/**
 * A two-column property grid: a fixed label column on the left and a stretching control column on
 * the right. {@link #end()} must be called only after {@link #begin} returned true.
 */
public final class ReplayUIPropertyGrid {
    /** Label column width, in unscaled pixels, when the caller gives none. */
    private static final float DEFAULT_LABEL_WIDTH_PX = 120f;
    private static final int TABLE_FLAGS = ImGuiTableFlags.SizingFixedFit | ImGuiTableFlags.NoSavedSettings;
    private static final int COLUMN_WIDTH_FIXED = ImGuiTableColumnFlags.WidthFixed;
    private static final int COLUMN_WIDTH_STRETCH = ImGuiTableColumnFlags.WidthStretch;

    private ReplayUIPropertyGrid() {}

    public static boolean begin(String id) {
        return begin(id, DEFAULT_LABEL_WIDTH_PX);
    }

    /**
     * @param labelColPx label column width in unscaled pixels; the UI scale is applied here
     */
    public static boolean begin(String id, float labelColPx) {
        return begin(id, labelColPx, 0f);
    }

    /**
     * @param rightGutter space kept free right of the control column, in screen pixels (already
     *                    scaled)
     */
    public static boolean begin(String id, float labelColPx, float rightGutter) {
        float width = Math.max(1f, ImGui.getContentRegionAvailX() - Math.max(0f, rightGutter));
        if (!ImGui.beginTable(id, 2, TABLE_FLAGS, width, 0f)) {
            return false;
        }
        ImGui.tableSetupColumn("##label", COLUMN_WIDTH_FIXED, labelColPx * ReplayUI.getUiScale());
        ImGui.tableSetupColumn("##control", COLUMN_WIDTH_STRETCH);
        return true;
    }

    /**
     * One row: the muted label, then the control drawn by {@code control} in the right column.
     */
    public static void row(String label, Runnable control) {
        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        ImGui.alignTextToFramePadding();
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, label);
        ImGui.tableNextColumn();
        control.run();
    }

    public static void end() {
        ImGui.endTable();
    }
}
