/*
 * Draws a horizontal rule with a label set into it, splitting the work into a pure geometry step
 * and a drawing step. layOutSeparatorRule returns a leading and a trailing line segment around the
 * label gap. separatorWithText measures the space, draws the visible segments and then places the
 * label text in the gap.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImVec2;
import imgui.lordbanana.flag.ImGuiCol;

final class ImGuiHelperText {

    private static final float LABEL_GAP = 4f;

    private ImGuiHelperText() {}

    /**
     * Measures with the current font and keeps only the width.
     */
    static float calcTextWidth(String text) {
        ImVec2 textSizeVec = new ImVec2();
        ImGui.calcTextSize(textSizeVec, text);
        return textSizeVec.x;
    }

    /**
     * The leading segment passes an infinite bound, so it is always visible. The trailing segment
     * is hidden once its start reaches the right end of the rule, which happens when the label is
     * too wide.
     */
    record RuleSegment(float x0, float x1, float minStartBound) {
        boolean visible() {
            return x0 < minStartBound;
        }
    }

    record RuleLayout(float labelAnchorX, float strokeBaselineY, RuleSegment leading, RuleSegment trailing) {}

    // Pure layout computation, makes no ImGui calls
    static RuleLayout layOutSeparatorRule(float originX, float originY, float ruleLeftX, float ruleSpan, float labelInset, float glyphHeight, float labelWidth) {
        float labelAnchorX = originX + labelInset;
        // Half the glyph height below the origin, which is the vertical middle of the text line.
        float baselineY = originY + glyphHeight / 2f;
        float ruleRightX = ruleLeftX + ruleSpan;
        // Keeps the leading line inside the rule when the inset reaches past its right end.
        float leadingRightLimit = Math.min(ruleRightX, labelAnchorX);
        // For example, origin 100, span 200, inset 20 and label width 50 give a leading line from
        // 100 to 116 and a trailing line from 174 to 296.
        RuleSegment leading = new RuleSegment(ruleLeftX, leadingRightLimit - LABEL_GAP, Float.POSITIVE_INFINITY);
        float labelRightEdge = labelAnchorX + labelWidth;
        RuleSegment trailing = new RuleSegment(labelRightEdge + LABEL_GAP, ruleRightX - LABEL_GAP, ruleRightX);
        return new RuleLayout(labelAnchorX, baselineY, leading, trailing);
    }

    static void separatorWithText(String text) {
        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        float glyphHeight = ImGui.getFontSize();
        // The span is the available width minus the border indentation and the section gutter.
        float ruleSpan = ImGuiHelperSection.sectionChromeWidth(ImGui.getContentRegionAvailX() - ImGuiHelper.borderIndentation);
        // Drawing of the lines is skipped when they are clipped, but the label is still emitted so
        // the cursor advances the same way.
        if(ImGui.isRectVisible(ruleSpan, glyphHeight)) {
            RuleLayout layout = layOutSeparatorRule(originX, originY, originX, ruleSpan, ImGui.getStyle().getIndentSpacing(), glyphHeight, ImGuiHelper.calcTextWidth(text));
            ImDrawList drawList = ImGui.getWindowDrawList();
            int strokeColor = ImGui.getColorU32(ImGuiCol.Separator);
            for(RuleSegment segment : new RuleSegment[]{layout.leading(), layout.trailing()}) if(segment.visible()) drawList.addLine(segment.x0(), layout.strokeBaselineY(), segment.x1(), layout.strokeBaselineY(), strokeColor);
        }
        // Uses the same indent spacing as the layout, so the text lands in the gap between the two
        // segments.
        float labelAnchorX = originX + ImGui.getStyle().getIndentSpacing();
        ImGui.setCursorScreenPos(labelAnchorX, originY);
        ImGui.textColored(ImGui.getColorU32(ImGuiCol.TextDisabled), text);
    }

}
