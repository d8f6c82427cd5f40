package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

import org.jetbrains.annotations.Nullable;

/**
 * A small tinted pill showing a status label (ok, info, warning, error), with an optional tooltip.
 */
public final class ReplayUIStatusBadge {
    public enum Kind {
        OK(ReplayUIPalette.STATUS_OK, "\uE86C"), // check_circle
        INFO(ReplayUIPalette.STATUS_INFO, "\uE88E"), // info
        WARN(ReplayUIPalette.STATUS_WARN, "\uE002"), // warning
        ERROR(ReplayUIPalette.STATUS_ERROR, "\uE000"); // error

        private final int colour;
        private final String glyph;

        Kind(int colour, String glyph) {
            this.colour = colour;
            this.glyph = glyph;
        }

        public int colour() {
            return colour;
        }

        /** The Material icon of the kind, for ImGuiHelper.iconOrEmpty. */
        public String glyph() {
            return glyph;
        }
    }

    private static final int FILL_ALPHA = 0x2E;
    private static final int PAD_X = 8;
    private static final int PAD_Y = 2;
    private static final int RADIUS = 8;

    private ReplayUIStatusBadge() {}

    public static void draw(Kind kind, String label, @Nullable String tooltip) {
        float padX = ReplayUI.scaleUi(PAD_X);
        float padY = ReplayUI.scaleUi(PAD_Y);
        float textWidth = ImGuiHelper.calcTextWidth(label);
        float lineHeight = ImGui.getTextLineHeight();
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();
        float width = textWidth + padX * 2f;
        float height = lineHeight + padY * 2f;
        // The dummy reserves the pill's space so the next item goes below (or beside after
        // sameLine) and gives the tooltip an item to hover.
        ImGui.dummy(Math.max(1f, width), Math.max(1f, height));
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(x, y, x + width, y + height,
                ReplayUIPalette.withAlpha(kind.colour(), FILL_ALPHA), ReplayUI.scaleUi(RADIUS));
        drawList.addText(x + padX, y + padY, kind.colour(), label);
        if (tooltip != null && !tooltip.isEmpty()) {
            ImGuiHelper.tooltip(tooltip);
        }
    }

    /** Icon and label as one label string; an empty icon gives the bare label. */
    public static String compose(String iconOrEmpty, String label) {
        return ImGuiHelper.labelWithIcon(iconOrEmpty == null ? "" : iconOrEmpty, label);
    }
}
