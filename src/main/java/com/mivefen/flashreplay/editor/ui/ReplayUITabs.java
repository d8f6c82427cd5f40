/*
 * Draws the tabs as touching invisible buttons and paints hover fill, label and underline on the
 * window draw list, then a divider under the whole row. It keeps no state: the caller stores the
 * active index, passes it in each frame and gets back either the clicked index or the same one.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

/**
 * A row of flat tabs with an accent underline under the active one. Each glyph is shown before its
 * label when the loaded icon font covers it.
 */
public final class ReplayUITabs {
    private static final int PAD_X = 10;
    private static final int HEIGHT = 26;
    private static final int UNDERLINE = 2;

    private ReplayUITabs() {}

    /**
     * @return the index clicked this frame, else {@code activeIndex}
     */
    public static int render(String id, String[] labels, String[] glyphs, int activeIndex) {
        int picked = activeIndex;
        float padX = ReplayUI.scaleUi(PAD_X);
        float height = ReplayUI.scaleUi(HEIGHT);
        float underline = ReplayUI.scaleUi(UNDERLINE);
        float lineHeight = ImGui.getTextLineHeight();
        ImDrawList drawList = ImGui.getWindowDrawList();
        float rowLeft = ImGui.getCursorScreenPosX();
        float rowTop = ImGui.getCursorScreenPosY();
        float rowRight = rowLeft + ImGui.getContentRegionAvailX();

        ImGui.pushID(id);
        for (int i = 0; i < labels.length; i++) {
            // A null glyph array, one shorter than labels or a null entry all give an empty glyph,
            // so the tab shows its bare label.
            String glyph = glyphs != null && i < glyphs.length && glyphs[i] != null ? glyphs[i] : "";
            String text = ImGuiHelper.labelWithIcon(ImGuiHelper.iconOrEmpty(glyph), labels[i]);
            float width = ImGuiHelper.calcTextWidth(text) + padX * 2f;
            if (i > 0) {
                // Zero offset and spacing put each tab flush against the previous one.
                ImGui.sameLine(0f, 0f);
            }
            float x = ImGui.getCursorScreenPosX();
            float y = ImGui.getCursorScreenPosY();
            // The id uses the index inside the pushed id scope, so equal labels never clash; the
            // sizes are held at one pixel or more.
            if (ImGui.invisibleButton("##tab" + i, Math.max(1f, width), Math.max(1f, height))) {
                picked = i;
            }
            boolean hovered = ImGui.isItemHovered();
            boolean active = i == activeIndex;
            if (hovered && !active) {
                drawList.addRectFilled(x, y, x + width, y + height, ReplayUIPalette.FRAME_BG_HOVERED);
            }
            int textColour = active || hovered ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED;
            // Text is centred vertically, e.g. a 26 px tab with a 16 px line gets a 5 px top
            // offset.
            drawList.addText(x + padX, y + (height - lineHeight) * 0.5f, textColour, text);
            if (active) {
                drawList.addRectFilled(x, y + height - underline, x + width, y + height, ReplayUIPalette.ACCENT);
            }
        }
        ImGui.popID();
        // Drawn after the loop at the bottom edge of the tabs, spanning the width available when
        // the row began.
        drawList.addLine(rowLeft, rowTop + height, rowRight, rowTop + height, ReplayUIPalette.DIVIDER, 1f);
        return picked;
    }
}
