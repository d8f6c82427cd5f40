package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.interpolation.SidedInterpolationType;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImVec2;
import imgui.lordbanana.flag.ImGuiCol;

/**
 * Shared visual chrome (section bands, button styling, the curve preview) for the
 * keyframe editors.
 *
 * <p>All draw helpers operate on the <em>current window's</em> draw list, so they must be
 * called inside an open ImGui window/child.
 */
public final class KeyframeEditorChrome {

    private KeyframeEditorChrome() { }

    // ---- Palette (packed ABGR for ImDrawList) ------------------------------------

    public static final int BAND_BLUE    = abgr(0xFF, 0x16, 0x3E, 0x8A);
    public static final int BAND_GREEN   = abgr(0xFF, 0x14, 0x53, 0x2D);
    public static final int BAND_PURPLE  = abgr(0xFF, 0x4C, 0x1D, 0x76);
    public static final int BAND_GOLD    = abgr(0xFF, 0x6B, 0x52, 0x0F);

    /** Numbered badge fill / digit (kept light on the coloured bands). */
    static final int BADGE_BG   = abgr(0xFF, 0xEC, 0xEE, 0xF3);
    static final int BADGE_TEXT = abgr(0xFF, 0x12, 0x13, 0x17);
    /** Section title (bright) and subtitle/secondary (dimmer). */
    static final int TITLE    = abgr(0xFF, 0xF5, 0xF6, 0xFA);
    static final int SUBTITLE = abgr(0xCC, 0xD5, 0xD9, 0xE2);

    /** Accent RGBA (0..1 floats) used for buttons. */
    public static final float[] GREEN_BTN  = {0.13f, 0.55f, 0.27f, 1f};
    public static final float[] PURPLE_BTN = {0.45f, 0.20f, 0.75f, 1f};
    public static final float[] BLUE_BTN   = {0.15f, 0.39f, 0.92f, 1f};

    // ---- Section band ------------------------------------------------------------

    /**
     * Draws a rounded coloured band with a numbered badge and a title, then advances the
     * cursor past it. The whole strip is a colour block; the number sits on a light circle.
     */
    public static void sectionBand(int number, String title, String subtitle, int bandColor) {
        // The spacing comes before the cursor is read, so the band is drawn below the gap.
        ImGui.spacing();
        float h = ReplayUI.scaleUi(26);
        float width = ImGui.getContentRegionAvailX();
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();
        ImDrawList dl = ImGui.getWindowDrawList();

        // Band background.
        dl.addRectFilled(x, y, x + width, y + h, bandColor, ReplayUI.scaleUi(5));

        // Numbered badge — a light circle so the digit pops on any band colour.
        float r = h * 0.32f;
        // The badge is centred in an h by h square at the band's left end, and the title starts
        // just past that square.
        float cx = x + h * 0.5f, cy = y + h * 0.5f;
        dl.addCircleFilled(cx, cy, r, BADGE_BG);
        String digit = Integer.toString(number);
        dl.addText(cx - textWidth(digit) * 0.5f, cy - ImGui.getTextLineHeight() * 0.5f, BADGE_TEXT, digit);

        // Title (+ optional subtitle).
        float textX = x + h + ReplayUI.scaleUi(2);
        float textY = y + (h - ImGui.getTextLineHeight()) * 0.5f;
        dl.addText(textX, textY, TITLE, title);
        if (subtitle != null && !subtitle.isEmpty()) {
            dl.addText(textX + textWidth(title) + ReplayUI.scaleUi(8), textY, SUBTITLE, subtitle);
        }

        // Reserve the band's height in layout so following items flow below it.
        ImGui.dummy(width, h + ReplayUI.scaleUi(4));
    }

    // ---- Axis row label ----------------------------------------------------------

    /**
     * Draws a coloured {@code letter} + dim {@code hint} in a fixed-width gutter. Because it is a
     * plain drawn label (not a widget) every axis is one line regardless of value count.
     */
    public static void axisLabel(String letter, int letterColor, String hint, float slotWidth) {
        ImDrawList dl = ImGui.getWindowDrawList();
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY() + ReplayUI.scaleUi(2);
        dl.addText(x, y, letterColor, letter);
        dl.addText(x + textWidth(letter) + ReplayUI.scaleUi(4), y, SUBTITLE, hint);
        // The reserved width is always slotWidth, whatever the text length, so the gutter stays a
        // fixed width.
        ImGui.dummy(slotWidth, ImGui.getTextLineHeight() + ReplayUI.scaleUi(4));
    }

    // ---- Buttons & controls ------------------------------------------------------

    /** Full-width button with a solid accent fill. Returns true when clicked. */
    public static boolean wideButton(String label, float[] accent) {
        ImGuiHelper.pushStyleColor(ImGuiCol.Button, accent[0], accent[1], accent[2], 0.85f);
        // Hovered is 18% brighter and active 15% darker than the accent, with no clamp here.
        // BLUE_BTN's blue channel becomes about 1.09 when hovered.
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonHovered, accent[0]*1.18f, accent[1]*1.18f, accent[2]*1.18f, 0.95f);
        ImGuiHelper.pushStyleColor(ImGuiCol.ButtonActive, accent[0]*0.85f, accent[1]*0.85f, accent[2]*0.85f, 1f);
        boolean clicked = ImGui.button(label, ImGui.getContentRegionAvailX(), ReplayUI.scaleUi(24));
        // This must match the three pushes above or the ImGui style stack goes out of balance.
        ImGuiHelper.popStyleColor(3);
        return clicked;
    }

    // ---- Curve preview -----------------------------------------------------------

    /**
     * Draws a dark panel with a faint grid and the interpolation curve traced left-to-right
     * (y = 0 at the bottom, 1 at the top), so the shape reads at a glance.
     */
    public static void curvePreview(InterpolationType type, float width, float height) {
        ImDrawList dl = ImGui.getWindowDrawList();
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();

        int bg   = abgr(0xFF, 0x10, 0x14, 0x20);
        int grid = abgr(0x40, 0x46, 0x5A, 0x78);
        int line = abgr(0xFF, 0xFA, 0x8A, 0x42);

        dl.addRectFilled(x, y, x + width, y + height, bg, ReplayUI.scaleUi(4));

        // Grid: vertical and horizontal lines at the quarter marks.
        for (int i = 1; i < 4; i++) {
            // i runs from 1 to 3, giving three inner lines per direction and leaving the panel
            // edges to the rounded background.
            dl.addLine(x + width*i/4f, y, x + width*i/4f, y + height, grid);
            dl.addLine(x, y + height*i/4f, x + width, y + height*i/4f, grid);
        }

        float pad = ReplayUI.scaleUi(6);
        float px0 = x + pad, py0 = y + height - pad;          // bottom-left
        float px1 = x + width - pad;                          // right
        // The curve is traced as 28 straight segments.
        int steps = 28;
        // The trace starts at the bottom-left corner without evaluating t = 0, so the first
        // segment assumes the curve's value there is 0.
        float prevX = px0, prevY = py0;
        for (int i = 1; i <= steps; i++) {
            float t = i / (float) steps;
            float v = SidedInterpolationType.interpolate(type.leftSide, type.rightSide, t);
            float cx = px0 + (px1 - px0) * t;
            // Clamping the value to -0.25..1.25 lets overshooting curves show their overshoot
            // while capping it at a quarter of the inner height past either edge. With a 100 px
            // panel and 6 px padding, a value of 1.5 is drawn 22 px above the top padding line,
            // not 44 px.
            float cy = py0 - (py0 - (y + pad)) * Math.max(-0.25f, Math.min(1.25f, v));
            dl.addLine(prevX, prevY, cx, cy, line, ReplayUI.scaleUi(2));
            prevX = cx;  prevY = cy;
        }
        // Endpoint dots for clarity.
        dl.addCircleFilled(px0, py0, ReplayUI.scaleUi(3), line);
        // The end dot sits on the last traced point (the clamped value at t = 1), not necessarily
        // the top-right corner.
        dl.addCircleFilled(prevX, prevY, ReplayUI.scaleUi(3), line);

        ImGui.dummy(width, height + ReplayUI.scaleUi(4));
    }

    // ---- Helpers -----------------------------------------------------------------

    /** Scratch size reused to avoid allocating a jvm-side {@code ImVec2} per text measurement. */
    private static final ImVec2 TEXT_SIZE = new ImVec2();

    private static float textWidth(String s) {
        // Every call overwrites the same shared vector, so callers use the returned width before
        // measuring again.
        ImGui.calcTextSize(TEXT_SIZE, s);
        return TEXT_SIZE.x;
    }

    /** Pack A,R,G,B (0..255) into ImDrawList/ImGui's little-endian ABGR {@code int}. */
    static int abgr(int a, int r, int g, int b) {
        // Red goes in the low byte. For example, abgr(0xFF, 0x16, 0x3E, 0x8A) gives 0xFF8A3E16. An
        // alpha of 0x80 or more makes the int negative, which is expected for packed colours.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }
}
