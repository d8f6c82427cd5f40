/*
 * Draws the replay editor's button variants. Most are custom-drawn: an invisible ImGui button
 * claims the rectangle and handles clicks, then the window draw list paints fill, border and a
 * centred label chosen by disabled, active and hover state. The small primary and engaged buttons
 * instead push style colours around ImGui.smallButton and pop them in finally. Sizes are unscaled
 * tokens passed through ReplayUI.scaleUi, and auto widths are the visible label width plus padding
 * on each side. Helpers at the end decide whether the next button or text still fits on the
 * current line.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;

public final class ReplayUIButtons {
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Height and horizontal padding tokens for regular and small buttons; they are scaled with
     * scaleH before use.
     */
    private static final int CONTROL_H = 24;
    private static final int PAD_X = 10;
    private static final int CONTROL_H_SM = 20;
    private static final int PAD_X_SM = 8;
    /**
     * Corner radius token, scaled like the sizes so rounding grows with the UI scale.
     */
    private static final int RADIUS = 3;
    /**
     * Alpha bytes for the danger button's translucent fill on hover and press; at rest that button
     * draws no fill.
     */
    private static final int DANGER_HOVER_ALPHA = 0x1F;
    private static final int DANGER_ACTIVE_ALPHA = 0x33;

    private ReplayUIButtons() {}

    public static int secondaryButtonColour() {
        return ReplayUIPalette.FRAME_BG;
    }

    public static int secondaryButtonHoveredColour() {
        return ReplayUIPalette.FRAME_BG_HOVERED;
    }

    public static int secondaryButtonActiveColour() {
        return ReplayUIPalette.FRAME_BG_ACTIVE;
    }

    /**
     * The three danger colours pass the error status colour through withAlpha with rising alpha
     * bytes: 0x42 at rest, 0x66 hovered and 0x8A pressed.
     */
    public static int dangerButtonColour() {
        return ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_ERROR, 0x42);
    }

    public static int dangerButtonHoveredColour() {
        return ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_ERROR, 0x66);
    }

    public static int dangerButtonActiveColour() {
        return ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_ERROR, 0x8A);
    }

    public static boolean primaryButton(String label) {
        return drawFilled(label, autoWidth(label, PAD_X), scaleH(CONTROL_H), RADIUS,
                ReplayUIPalette.ACCENT, ReplayUIPalette.ACCENT_HOVERED, ReplayUIPalette.ACCENT_ACTIVE,
                ReplayUIPalette.ACCENT, ReplayUIPalette.ACCENT_HOVERED, ReplayUIPalette.ACCENT_ACTIVE, WHITE);
    }

    public static boolean primaryButton(String label, float width, float height) {
        return drawFilled(label, width, height, RADIUS,
                ReplayUIPalette.ACCENT, ReplayUIPalette.ACCENT_HOVERED, ReplayUIPalette.ACCENT_ACTIVE,
                ReplayUIPalette.ACCENT, ReplayUIPalette.ACCENT_HOVERED, ReplayUIPalette.ACCENT_ACTIVE, WHITE);
    }

    public static boolean primarySmallButton(String label) {
        // Four colours are pushed (button, hovered, active, text), and the finally block pops
        // exactly four, so the style stack stays balanced even if smallButton throws.
        pushFilledButtonStyle(ReplayUIPalette.ACCENT, ReplayUIPalette.ACCENT_HOVERED, ReplayUIPalette.ACCENT_ACTIVE, WHITE);
        try {
            return ImGui.smallButton(label);
        } finally {
            ImGuiHelper.popStyleColor(4);
        }
    }

    public static boolean secondaryButton(String label) {
        return drawFramed(label, autoWidth(label, PAD_X), scaleH(CONTROL_H), RADIUS);
    }

    /** Fully-specified framed button. */
    public static boolean secondaryButton(String label, float width, float height) {
        return drawFramed(label, width, height, RADIUS);
    }

    public static boolean secondarySmallButton(String label) {
        return drawFramed(label, autoWidth(label, PAD_X_SM), scaleH(CONTROL_H_SM), RADIUS);
    }

    /**
     * Engaged-state toggle drawn as an ImGui small button filled with a translucent tint.
     */
    public static boolean engagedSmallButton(String label, int tintAbgr) {
        // The tint is passed through withAlpha with 0x73 at rest, 0x99 hovered and 0xBF pressed.
        // Only three colours are pushed, so three are popped and the text keeps the current style
        // colour.
        ImGuiHelper.pushStyleColor(ImGuiCol.Button, ReplayUIPalette.withAlpha(tintAbgr, 0x73));
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonHovered, ReplayUIPalette.withAlpha(tintAbgr, 0x99));
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonActive, ReplayUIPalette.withAlpha(tintAbgr, 0xBF));
        try {
            return ImGui.smallButton(label);
        } finally {
            ImGuiHelper.popStyleColor(3);
        }
    }

    public static boolean dangerButton(String label) {
        return drawDanger(label, autoWidth(label, PAD_X), scaleH(CONTROL_H));
    }

    public static boolean dangerButton(String label, float width, float height) {
        return drawDanger(label, width, height);
    }

    public static boolean dangerSmallButton(String label) {
        return drawDanger(label, autoWidth(label, PAD_X_SM), scaleH(CONTROL_H_SM));
    }

    public static boolean ghost(String label) {
        return drawGhost(label, autoWidth(label, PAD_X), scaleH(CONTROL_H), RADIUS);
    }

    public static boolean ghost(String label, float width, float height) {
        return drawGhost(label, width, height, RADIUS);
    }

    public static boolean ghostSmall(String label) {
        return drawGhost(label, autoWidth(label, PAD_X_SM), scaleH(CONTROL_H_SM), RADIUS);
    }

    /**
     * Hover and active are read right after invisibleButton, so they describe this button in this
     * frame. For both fill and border, the disabled state wins over active, and active wins over
     * hovered.
     */
    private static boolean drawFilled(String label, float width, float height, int radiusToken,
                                      int fill, int fillHover, int fillActive,
                                      int border, int borderHover, int borderActive,
                                      int textColour) {
        ImDrawList drawList = ImGui.getWindowDrawList();
        float rounding = scaleH(radiusToken);
        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        // Both sizes are clamped to at least 1 before reaching invisibleButton, so a zero or
        // negative width never gets there; the painted rectangle still uses the unclamped width
        // and height.
        boolean clicked = ImGui.invisibleButton(idOf(label), Math.max(1f, width), Math.max(1f, height));
        boolean hovered = ImGui.isItemHovered();
        boolean active = ImGui.isItemActive();
        boolean disabled = drawingDisabled();
        int bg = disabled ? ReplayUIPalette.PANEL_BG
                : active ? fillActive : hovered ? fillHover : fill;
        int bd = disabled ? ReplayUIPalette.BORDER
                : active ? borderActive : hovered ? borderHover : border;
        drawList.addRectFilled(originX, originY, originX + width, originY + height, bg, rounding);
        drawList.addRect(originX, originY, originX + width, originY + height, bd, rounding);
        drawCentredLabel(drawList, label, originX, originY, width, height,
                disabled ? ReplayUIPalette.TEXT_DISABLED : textColour);
        return clicked;
    }

    private static boolean drawFramed(String label, float width, float height, int radiusToken) {
        ImDrawList drawList = ImGui.getWindowDrawList();
        float rounding = scaleH(radiusToken);
        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        boolean clicked = ImGui.invisibleButton(idOf(label), Math.max(1f, width), Math.max(1f, height));
        boolean hovered = ImGui.isItemHovered();
        boolean active = ImGui.isItemActive();
        boolean disabled = drawingDisabled();
        // The framed fills go through withAlpha with 255, so the palette frame colours are painted
        // opaque here. The border switches to ACCENT_DEEP only while the button is pressed and
        // enabled.
        int bg = disabled ? ReplayUIPalette.PANEL_BG
                : active ? ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG_ACTIVE, 255)
                : hovered ? ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG_HOVERED, 255)
                : ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255);
        int bd = active && !disabled ? ReplayUIPalette.ACCENT_DEEP : ReplayUIPalette.BORDER;
        drawList.addRectFilled(originX, originY, originX + width, originY + height, bg, rounding);
        drawList.addRect(originX, originY, originX + width, originY + height, bd, rounding);
        drawCentredLabel(drawList, label, originX, originY, width, height,
                disabled ? ReplayUIPalette.TEXT_DISABLED : ReplayUIPalette.TEXT_PRIMARY);
        return clicked;
    }

    private static boolean drawDanger(String label, float width, float height) {
        ImDrawList drawList = ImGui.getWindowDrawList();
        float rounding = scaleH(RADIUS);
        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        boolean clicked = ImGui.invisibleButton(idOf(label), Math.max(1f, width), Math.max(1f, height));
        boolean hovered = ImGui.isItemHovered();
        boolean active = ImGui.isItemActive();
        boolean disabled = drawingDisabled();
        // At rest, with no branch taken, the danger button paints no fill, only an error-coloured
        // border and label. Hover and press add a translucent error fill whose alpha comes from
        // the constants above.
        if (disabled) {
            drawList.addRectFilled(originX, originY, originX + width, originY + height,
                    ReplayUIPalette.PANEL_BG, rounding);
        } else if (active) {
            drawList.addRectFilled(originX, originY, originX + width, originY + height,
                    ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_ERROR, DANGER_ACTIVE_ALPHA), rounding);
        } else if (hovered) {
            drawList.addRectFilled(originX, originY, originX + width, originY + height,
                    ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_ERROR, DANGER_HOVER_ALPHA), rounding);
        }
        drawList.addRect(originX, originY, originX + width, originY + height,
                disabled ? ReplayUIPalette.BORDER : ReplayUIPalette.STATUS_ERROR, rounding);
        drawCentredLabel(drawList, label, originX, originY, width, height,
                disabled ? ReplayUIPalette.TEXT_DISABLED : ReplayUIPalette.STATUS_ERROR);
        return clicked;
    }

    private static boolean drawGhost(String label, float width, float height, int radiusToken) {
        ImDrawList drawList = ImGui.getWindowDrawList();
        float rounding = scaleH(radiusToken);
        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        boolean clicked = ImGui.invisibleButton(idOf(label), Math.max(1f, width), Math.max(1f, height));
        boolean disabled = drawingDisabled();
        // Hover and press share one highlight, and a disabled ghost never highlights. With no
        // border drawn, a ghost at rest shows only its label.
        boolean hovered = !disabled && (ImGui.isItemHovered() || ImGui.isItemActive());
        if (hovered) {
            drawList.addRectFilled(originX, originY, originX + width, originY + height,
                    ReplayUIPalette.FRAME_BG_HOVERED, rounding);
        }
        drawCentredLabel(drawList, label, originX, originY, width, height,
                disabled ? ReplayUIPalette.TEXT_DISABLED : ReplayUIPalette.TEXT_PRIMARY);
        return clicked;
    }

    private static boolean drawingDisabled() {
        // Any global style alpha below 0.999, such as 0.5, counts as disabled, and 1.0 does not;
        // every custom-drawn variant then uses the panel, border and disabled-text colours.
        return ImGui.getStyle().getAlpha() < 0.999f;
    }

    private static void drawCentredLabel(ImDrawList drawList, String label,
                                         float originX, float originY, float width, float height,
                                         int textColour) {
        String visible = visibleLabel(label);
        float textWidth = ImGuiHelper.calcTextWidth(visible);
        float lineHeight = ImGui.getTextLineHeight();
        // The label is centred by halving the free space: a 100-wide button with 60-wide text puts
        // the text at originX + 20. It measures the same visible label that autoWidth uses, so any
        // ## suffix is excluded from both.
        float textX = originX + (width - textWidth) * 0.5f;
        float textY = originY + (height - lineHeight) * 0.5f;
        drawList.addText(textX, textY, textColour, visible);
    }

    private static void pushFilledButtonStyle(int fill, int fillHover, int fillActive, int textColour) {
        ImGuiHelper.pushStyleColor(ImGuiCol.Button, fill);
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonHovered, fillHover);
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonActive, fillActive);
        ImGuiHelper.pushStyleColor(ImGuiCol.Text, textColour);
    }

    private static float autoWidth(String label, int padXToken) {
        // Only the visible part is measured: for "Save##x", if scaleH(PAD_X) yields 10, the width
        // is the width of "Save" plus 20.
        return ImGuiHelper.calcTextWidth(visibleLabel(label)) + scaleH(padXToken) * 2f;
    }

    /** Default width for an auto-width replay button. */
    public static float defaultButtonWidth(String label) {
        return autoWidth(label, PAD_X);
    }

    private static float scaleH(int v) {
        return ReplayUI.scaleUi(v);
    }

    private static String idOf(String label) {
        // A label that already contains ## is used unchanged as the id. Any other label gets a
        // "##frbtn_" prefix, which makes the whole label hidden, so the invisible button shows no
        // text of its own and the draw list paints it instead.
        return label.contains("##") ? label : "##frbtn_" + label;
    }

    public static void sameLineIfFits(String nextLabel) {
        // The next button is measured at its default auto width, and sameLine is called only if
        // that button would end at or before the right edge of the content region. Because it
        // reads getItemRectMaxX, it must be called right after the item it would follow.
        float nextButtonWidth = defaultButtonWidth(nextLabel);
        float previousItemEndX = ImGui.getItemRectMaxX();
        float contentMaxX = currentContentMaxX();
        if (shouldPlaceNextActionOnSameLine(previousItemEndX,
                nextButtonWidth,
                ImGui.getStyle().getItemSpacingX(),
                contentMaxX)) {
            ImGui.sameLine();
        }
    }

    public static void sameLineIfTextFits(String nextText) {
        // A null text is measured as an empty string, so then only the item spacing has to fit.
        float nextTextWidth = ImGuiHelper.calcTextWidth(nextText == null ? "" : nextText);
        float previousItemEndX = ImGui.getItemRectMaxX();
        float contentMaxX = currentContentMaxX();
        if (shouldPlaceNextTextOnSameLine(previousItemEndX,
                nextTextWidth,
                ImGui.getStyle().getItemSpacingX(),
                contentMaxX)) {
            ImGui.sameLine();
        }
    }

    private static float currentContentMaxX() {
        return contentMaxX(ImGui.getCursorScreenPosX(), ImGui.getContentRegionAvailX());
    }

    static float contentMaxX(float cursorScreenPosX, float contentRegionAvailX) {
        // A negative available width is treated as zero, so the limit never falls left of the
        // cursor.
        return cursorScreenPosX + Math.max(0f, contentRegionAvailX);
    }

    static boolean shouldPlaceNextActionOnSameLine(float previousItemEndX,
                                                    float nextButtonWidth,
                                                    float spacingX,
                                                    float contentMaxX) {
        // The fit test is inclusive: with the previous item ending at 100, spacing 8 and width 42,
        // the sum 150 still fits a content edge of exactly 150.
        return previousItemEndX + spacingX + nextButtonWidth <= contentMaxX;
    }

    static boolean shouldPlaceNextTextOnSameLine(float previousItemEndX,
                                                  float nextTextWidth,
                                                  float spacingX,
                                                  float contentMaxX) {
        return previousItemEndX + spacingX + nextTextWidth <= contentMaxX;
    }

    static float estimatedButtonWidth(String label,
                                       float visibleTextWidth,
                                       float framePaddingX) {
        // The label argument is not read; the estimate is the given text width plus frame padding
        // on both sides, for example 50 + 2 * 4 = 58.
        return visibleTextWidth + framePaddingX * 2f;
    }

    static String visibleLabelForLayout(String label) {
        // Everything from the first ## is cut: "Delete##row3" gives "Delete", "##hidden" gives an
        // empty string, and a label without ## comes back unchanged.
        int hiddenIdStart = label.indexOf("##");
        return hiddenIdStart < 0 ? label : label.substring(0, hiddenIdStart);
    }

    private static String visibleLabel(String label) {
        return visibleLabelForLayout(label);
    }
}
