package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImDrawListFlags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Builds and renders the canvas overlay guides (rule of thirds,
 * center crosshair, safe-area outlines) onto the background
 * {@link ImDrawList}.
 *
 * <p>No overlay is drawn when {@code screen != null} or an overlay is
 * showing.</p>
 */
final class ReplayUIGuides {

    /** Guide-line colour (semi-transparent white). */
    private static final int GUIDE_COLOR = 0xAAFFFFFF;
    /** Safe-area outline colour (slightly more transparent). */
    private static final int SAFE_AREA_COLOR = 0x59FFFFFF;
    /** Guide-line stroke width in screen pixels. */
    private static final float GUIDE_THICKNESS = 2.0f;
    /** Inset fractions for the two safe-area rectangles. */
    private static final float ACTION_SAFE_INSET = 0.05f;
    private static final float TITLE_SAFE_INSET = 0.1f;

    private ReplayUIGuides() {}

    /** A single guide line expressed as two screen-pixel endpoints. */
    record Line(float x1, float y1, float x2, float y2) {}

    /**
     * The guides that belong to the current frame, sorted so the safe-area
     * lines are a contiguous suffix ({@code safeAreaStart}) and can be coloured
     * differently from the rule-of-thirds / centre lines.
     */
    record GuidePlan(List<Line> lines, int safeAreaStart) {
    }

    /**
     * Builds the full guide set for the current frame rectangle. Returns an
     * empty plan when the overlay is gated off entirely.
     *
     * <p>All inputs (screen state, editor-state flags) are passed in as
     * primitives.</p>
     *
     * @param canRender     {@code true} when no screen or overlay is active
     * @param ruleOfThirds  draw the 3×3 rule-of-thirds grid
     * @param centerGuide   draw the centre cross-hair
     * @param safeArea      draw the action- and title-safe rectangles
     * @param frameX        left edge X of the frame rectangle in screen pixels
     * @param frameY        top edge Y of the frame rectangle in screen pixels
     * @param frameWidth    frame width in screen pixels
     * @param frameHeight   frame height in screen pixels
     * @return the guide plan, or an empty one if nothing should be drawn
     */
    static GuidePlan plan(boolean canRender, boolean ruleOfThirds, boolean centerGuide, boolean safeArea,
                          float frameX, float frameY, float frameWidth, float frameHeight) {
        if (!canRender || (!ruleOfThirds && !centerGuide && !safeArea)) {
            return new GuidePlan(List.of(), 0);
        }
        List<Line> lines = new ArrayList<>(12);
        if (ruleOfThirds) {
            lines.add(new Line(frameX + frameWidth / 3f, frameY, frameX + frameWidth / 3f, frameY + frameHeight));
            lines.add(new Line(frameX + frameWidth * 2f / 3f, frameY, frameX + frameWidth * 2f / 3f, frameY + frameHeight));
            lines.add(new Line(frameX, frameY + frameHeight / 3f, frameX + frameWidth, frameY + frameHeight / 3f));
            lines.add(new Line(frameX, frameY + frameHeight * 2f / 3f, frameX + frameWidth, frameY + frameHeight * 2f / 3f));
        }
        if (centerGuide) {
            lines.add(new Line(frameX + frameWidth / 2f, frameY, frameX + frameWidth / 2f, frameY + frameHeight));
            lines.add(new Line(frameX, frameY + frameHeight / 2f, frameX + frameWidth, frameY + frameHeight / 2f));
        }
        int safeAreaStart = lines.size();
        if (safeArea) {
            // Action Safe — lighter inset
            addRect(lines, frameX, frameY, frameWidth, frameHeight, ACTION_SAFE_INSET);
            // Title Safe — heavier inset
            addRect(lines, frameX, frameY, frameWidth, frameHeight, TITLE_SAFE_INSET);
        }
        return new GuidePlan(List.copyOf(lines), safeAreaStart);
    }

    /**
     * Appends the four edges of an inset rectangle as guide lines.
     */
    private static void addRect(List<Line> out, float frameX, float frameY, float frameWidth, float frameHeight, float inset) {
        float left = frameX + frameWidth * inset;
        float right = frameX + frameWidth * (1f - inset);
        float top = frameY + frameHeight * inset;
        float bottom = frameY + frameHeight * (1f - inset);
        out.add(new Line(left, top, right, top));
        out.add(new Line(left, bottom, right, bottom));
        out.add(new Line(left, top, left, bottom));
        out.add(new Line(right, top, right, bottom));
    }

    /**
     * Renders any enabled overlays onto the background {@link ImDrawList}.
     *
     * <p>No overlay is drawn when {@code screen != null} (the player is in a
     * menu) or when an overlay is showing.</p>
     *
     * @param editorState    current editor state (visual params, overlay flags)
     * @param frameX         left edge X of the frame rectangle in screen pixels
     * @param frameY         top edge Y of the frame rectangle in screen pixels
     * @param frameWidth     frame width in screen pixels
     * @param frameHeight    frame height in screen pixels
     */
    static void render(EditorState editorState, float frameX, float frameY, float frameWidth, float frameHeight) {
        if (editorState == null) return;

        // No overlay when a Minecraft screen is open or an overlay
        // (e.g. loading screen) is active.
        boolean canRender = Minecraft.getInstance().screen == null
                && Minecraft.getInstance().getOverlay() == null;

        GuidePlan plan = plan(canRender,
                editorState.replayVisuals.ruleOfThirdsGuide,
                editorState.replayVisuals.centerGuide,
                editorState.replayVisuals.safeAreaGuide,
                frameX, frameY, frameWidth, frameHeight);
        if (plan.lines().isEmpty()) return;

        // Draw behind all ImGui windows; anti-aliased lines are turned off
        // while the guides are drawn.
        ImDrawList dl = ImGui.getBackgroundDrawList();
        dl.removeFlags(ImDrawListFlags.AntiAliasedLines);

        List<Line> lines = plan.lines();
        int safeAreaStart = plan.safeAreaStart();
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            int color = i < safeAreaStart ? GUIDE_COLOR : SAFE_AREA_COLOR;
            dl.addLine(line.x1(), line.y1(), line.x2(), line.y2(),
                    color, GUIDE_THICKNESS);
        }
        dl.addFlags(ImDrawListFlags.AntiAliasedLines);
    }
}
