/*
 * Draws a custom checkbox. An invisible button covers the box, the gap and the label. The draw
 * list then paints either an accent box with a two-stroke tick when checked or a framed box when
 * unchecked, with the label to its right. It returns only whether it was clicked, so the caller
 * must flip and store the value itself.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;

public final class ReplayUICheckbox {
    private static final int WHITE = 0xFFFFFFFF;

    private ReplayUICheckbox() {}

    public static boolean render(String id, String label, boolean value) {
        ImDrawList drawList = ImGui.getWindowDrawList();
        float box = ReplayUI.scaleUi(16);
        float gap = ReplayUI.scaleUi(8);
        float rounding = ReplayUI.scaleUi(3);
        float lineHeight = ImGui.getTextLineHeight();
        // The row is as tall as the larger of the box and the text line, and both are centred
        // vertically in it; for example, a 16-high box in a 20-high row sits 2 below the top.
        float rowHeight = Math.max(box, lineHeight);
        float labelWidth = ImGuiHelper.calcTextWidth(label);

        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        boolean clicked = ImGui.invisibleButton(id, Math.max(1f, box + gap + labelWidth), Math.max(1f, rowHeight));
        boolean hovered = ImGui.isItemHovered();

        float boxTop = originY + (rowHeight - box) * 0.5f;
        float boxRight = originX + box;
        float boxBottom = boxTop + box;

        if (value) {
            drawList.addRectFilled(originX, boxTop, boxRight, boxBottom,
                    hovered ? ReplayUIPalette.ACCENT_HOVERED : ReplayUIPalette.ACCENT, rounding);
            float thickness = ReplayUI.scaleUi(2);
            // Tick points are fractions of the box size, so the mark scales with the box; the two
            // strokes meet at (0.43, 0.70).
            drawList.addLine(originX + box * 0.24f, boxTop + box * 0.52f,
                    originX + box * 0.43f, boxTop + box * 0.70f, WHITE, thickness);
            drawList.addLine(originX + box * 0.43f, boxTop + box * 0.70f,
                    originX + box * 0.74f, boxTop + box * 0.30f, WHITE, thickness);
        } else {
            drawList.addRectFilled(originX, boxTop, boxRight, boxBottom,
                    hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.FRAME_BG, rounding);
            drawList.addRect(originX, boxTop, boxRight, boxBottom, ReplayUIPalette.BORDER, rounding);
        }

        float textTop = originY + (rowHeight - lineHeight) * 0.5f;
        drawList.addText(boxRight + gap, textTop, ReplayUIPalette.TEXT_PRIMARY, label);
        return clicked;
    }
}
