/*
 * Computes the initial screen rectangles of the editor's floating panels from the ImGui viewport
 * work area and a UI scale. There is no state: each placement method builds on another.
 * cinematicProject anchors the top-left and is the base of the chain. The actors panel and the
 * shot board sit to its right. The curve editor, metrics and dialogue stack under the actors
 * panel. The render filter, movement and player list stack in a tool column to the right of the
 * actors panel. Scaled sizes use a scale clamped to at least 0.75, panels stop above
 * workbenchBottom to leave room for the timeline, and the actor-mode methods use fixed, unscaled
 * sizes around a top bar and a bottom tool strip.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import imgui.lordbanana.ImGuiViewport;

final class FloatingWorkbenchLayout {
    private static final float EDGE_MARGIN_X = 24.0f;
    private static final float EDGE_MARGIN_Y = 48.0f;
    private static final float PANEL_GAP = 16.0f;
    /**
     * Bottom band kept free for the timeline; workbenchBottom caps it at a quarter of the viewport
     * height and never scales it.
     */
    private static final float TIMELINE_RESERVE = 250.0f;
    /**
     * Width held back at the right edge; visualsRailLeft multiplies it by the clamped scale.
     */
    private static final float VISUALS_RAIL_WIDTH = 250.0f;
    private static final float ACTORS_WIDTH = 460.0f;
    private static final float ACTORS_HEIGHT = 230.0f;
    private static final float CINEMATIC_CURVE_EDITOR_HEIGHT = 220.0f;
    private static final float CINEMATIC_METRICS_HEIGHT = 125.0f;
    private static final float DIALOGUE_HEIGHT = 130.0f;
    private static final float TOOL_COLUMN_WIDTH = 250.0f;
    private static final float RENDER_FILTER_HEIGHT = 260.0f;
    private static final float MOVEMENT_HEIGHT = 190.0f;
    private static final float PLAYER_LIST_HEIGHT = 145.0f;
    private static final float SHOT_BOARD_MIN_WIDTH = 700.0f;
    private static final float SHOT_BOARD_PREFERRED_WIDTH = 860.0f;
    private static final float SHOT_BOARD_MIN_HEIGHT = 420.0f;
    private static final float SHOT_BOARD_PREFERRED_HEIGHT = 540.0f;
    /**
     * Subtracted, scaled, below the metrics panel so some height stays free under the cinematic
     * stack.
     */
    private static final float MIN_CENTER_HEIGHT = 80.0f;
    /**
     * Unscaled floor for the tool panels, and scaled room held for two of them in renderFilter.
     */
    private static final float MIN_TOOL_HEIGHT = 100.0f;
    /**
     * The actor-mode sizes from here down are used as plain pixels; the scale argument never
     * touches them.
     */
    private static final float ACTOR_TOPBAR_HEIGHT = 36.0f;
    private static final float ACTOR_INSPECTOR_WIDTH = 332.0f;
    private static final float ACTOR_SCENE_INVENTORY_WIDTH = 312.0f;
    private static final float ACTOR_TOOLSTRIP_HEIGHT = 66.0f;
    private static final float ACTOR_PANE_MIN_HEIGHT = 160.0f;

    private FloatingWorkbenchLayout() {
    }

    /**
     * Uses the work area rather than the full viewport, so the panels start below and inside any
     * space ImGui reserves, such as a main menu bar.
     */
    static Viewport from(ImGuiViewport viewport) {
        return new Viewport(viewport.getWorkPosX(), viewport.getWorkPosY(), viewport.getWorkSizeX(),
                viewport.getWorkSizeY());
    }

    /**
     * The top-left corner sits at the scaled margins; for example, at scale 1 it is 24 px right of
     * and 48 px below the work-area origin. Width and height come from CinematicProjectWindow, and
     * the height call also gets the top margin and scale.
     */
    static Rect cinematicProject(Viewport viewport, float scale) {
        float safeScale = normalizedScale(scale);
        float margin = EDGE_MARGIN_X * safeScale;
        float topMargin = EDGE_MARGIN_Y * safeScale;
        float width = CinematicProjectWindow.cinematicProjectInitialPanelWidth(viewport.width());
        float height = CinematicProjectWindow.cinematicProjectInitialPanelHeight(viewport.height(), topMargin,
                safeScale);
        return new Rect(viewport.x() + margin, viewport.y() + topMargin, width, height);
    }

    /**
     * Example at scale 1 on a 1920x1080 work area at the origin: the tool area ends at 1654, so
     * the limit is 1654-16-250 = 1388. If the cinematic panel ends at 424, then x is 440 and the
     * width is min(460, 948) = 460. The height is min(230, 830-48) = 230.
     */
    static Rect actors(Viewport viewport, float scale) {
        Rect cinematic = cinematicProject(viewport, scale);
        float safeScale = normalizedScale(scale);
        float x = cinematic.right() + PANEL_GAP * safeScale;
        float y = viewport.y() + EDGE_MARGIN_Y * safeScale;
        float availableRight = toolAreaRight(viewport, safeScale) - PANEL_GAP * safeScale
                - TOOL_COLUMN_WIDTH * safeScale;
        // The 340 floor is unscaled and is applied after the space limit, so a cramped viewport
        // still gets a 340 px wide panel.
        float width = Math.min(ACTORS_WIDTH * safeScale, Math.max(340.0f, availableRight - x));
        float availableHeight = workbenchBottom(viewport) - y;
        float height = Math.min(ACTORS_HEIGHT * safeScale, availableHeight);
        return new Rect(x, y, width, Math.max(140.0f, height));
    }

    /**
     * Used when the actors panel opens on its own: it takes the cinematic panel's top-left slot.
     * Its width is up to 680*scale but no wider than the space before the visuals rail, with a
     * floor of 360. Its height is up to 520*scale above the workbench bottom, with a floor of 260.
     */
    static Rect actorsStandalone(Viewport viewport, float scale) {
        float safeScale = normalizedScale(scale);
        float margin = EDGE_MARGIN_X * safeScale;
        float topMargin = EDGE_MARGIN_Y * safeScale;
        float x = viewport.x() + margin;
        float y = viewport.y() + topMargin;
        float maxRight = visualsRailLeft(viewport, safeScale) - PANEL_GAP * safeScale;
        float availableWidth = Math.max(360.0f, maxRight - x);
        float width = Math.min(680.0f * safeScale, availableWidth);
        float height = Math.min(520.0f * safeScale, workbenchBottom(viewport) - y);
        return new Rect(x, y, width, Math.max(260.0f, height));
    }

    /**
     * Left pane below the top bar, running down to the tool strip's top edge, and at least 160 px
     * tall even when the viewport is shorter than that.
     */
    static Rect actorInspector(Viewport viewport, float scale) {
        float x = viewport.x();
        float y = viewport.y() + ACTOR_TOPBAR_HEIGHT;
        float width = ACTOR_INSPECTOR_WIDTH;
        float toolStripY = actorToolStrip(viewport, scale).y();
        return new Rect(x, y, width, Math.max(ACTOR_PANE_MIN_HEIGHT, toolStripY - y));
    }

    /**
     * Mirrors actorInspector against the right edge of the viewport.
     */
    static Rect actorSceneInventory(Viewport viewport, float scale) {
        float width = ACTOR_SCENE_INVENTORY_WIDTH;
        float x = viewport.right() - width;
        float y = viewport.y() + ACTOR_TOPBAR_HEIGHT;
        float toolStripY = actorToolStrip(viewport, scale).y();
        return new Rect(x, y, width, Math.max(ACTOR_PANE_MIN_HEIGHT, toolStripY - y));
    }

    /**
     * A full-width strip along the viewport bottom; the scale parameter is unused.
     */
    static Rect actorToolStrip(Viewport viewport, float scale) {
        float height = ACTOR_TOOLSTRIP_HEIGHT;
        return new Rect(viewport.x(), viewport.bottom() - height, viewport.width(), height);
    }

    /**
     * Fills the gap between the two side panes, from the top bar down to the tool strip. For
     * example, a 1920x1080 viewport at the origin gives x 332, y 36 and a size of 1276x978.
     * Neither size is clamped.
     */
    static Rect actorViewport(Viewport viewport, float scale) {
        Rect inspector = actorInspector(viewport, scale);
        Rect rightPane = actorSceneInventory(viewport, scale);
        Rect toolStrip = actorToolStrip(viewport, scale);
        float x = inspector.right();
        float y = viewport.y() + ACTOR_TOPBAR_HEIGHT;
        return new Rect(x, y, rightPane.x() - x, toolStrip.y() - y);
    }

    /**
     * Spans from the cinematic panel to the visuals rail, ignoring the tool column. The minimums
     * are applied after the space limits, so 700x420 (scaled) always wins over a smaller viewport.
     */
    static Rect cinematicShotBoard(Viewport viewport, float scale) {
        Rect cinematic = cinematicProject(viewport, scale);
        float safeScale = normalizedScale(scale);
        float x = cinematic.right() + PANEL_GAP * safeScale;
        float y = viewport.y() + EDGE_MARGIN_Y * safeScale;
        float availableRight = visualsRailLeft(viewport, safeScale) - PANEL_GAP * safeScale;
        float availableWidth = Math.max(SHOT_BOARD_MIN_WIDTH * safeScale, availableRight - x);
        float width = Math.min(SHOT_BOARD_PREFERRED_WIDTH * safeScale, availableWidth);
        float availableHeight = workbenchBottom(viewport) - y;
        float height = Math.min(SHOT_BOARD_PREFERRED_HEIGHT * safeScale, availableHeight);
        return new Rect(x, y, width, Math.max(SHOT_BOARD_MIN_HEIGHT * safeScale, height));
    }

    /**
     * Shares the metrics panel's x and width, one gap below it. The floor is 0.8*100 = 80 px,
     * unscaled.
     */
    static Rect dialogue(Viewport viewport, float scale) {
        Rect metrics = cinematicMetrics(viewport, scale);
        float safeScale = normalizedScale(scale);
        float y = metrics.bottom() + PANEL_GAP * safeScale;
        float availableHeight = workbenchBottom(viewport) - y;
        float height = Math.min(DIALOGUE_HEIGHT * safeScale, availableHeight);
        return new Rect(metrics.x(), y, metrics.width(), Math.max(MIN_TOOL_HEIGHT * 0.8f, height));
    }

    /**
     * Its available height already subtracts the metrics and dialogue heights plus two gaps, so
     * the whole stack fits above the workbench bottom. For example, with the actors panel's bottom
     * at 278 and scale 1: y is 294, available is 830-294-32-125-130 = 249, and the height is 220.
     */
    static Rect cinematicCurveEditor(Viewport viewport, float scale) {
        Rect actors = actors(viewport, scale);
        float safeScale = normalizedScale(scale);
        float y = actors.bottom() + PANEL_GAP * safeScale;
        float availableHeight = workbenchBottom(viewport) - y - PANEL_GAP * safeScale * 2.0f
                - CINEMATIC_METRICS_HEIGHT * safeScale - DIALOGUE_HEIGHT * safeScale;
        float height = Math.min(CINEMATIC_CURVE_EDITOR_HEIGHT * safeScale, availableHeight);
        return new Rect(actors.x(), y, actors.width(), Math.max(120.0f, height));
    }

    /**
     * Used when the curve editor opens alone: it takes the actors slot, up to 560 by 340 scaled,
     * with unscaled floors of 420 wide and 300 tall.
     */
    static Rect cinematicCurveEditorStandalone(Viewport viewport, float scale) {
        Rect cinematic = cinematicProject(viewport, scale);
        float safeScale = normalizedScale(scale);
        float x = cinematic.right() + PANEL_GAP * safeScale;
        float y = viewport.y() + EDGE_MARGIN_Y * safeScale;
        float maxRight = toolAreaRight(viewport, safeScale) - PANEL_GAP * safeScale
                - TOOL_COLUMN_WIDTH * safeScale;
        float width = Math.min(560.0f * safeScale, Math.max(420.0f, maxRight - x));
        float height = Math.min(340.0f * safeScale, workbenchBottom(viewport) - y);
        return new Rect(x, y, width, Math.max(300.0f, height));
    }

    /**
     * Continuing the curve example: y is 530, available is 830-530-16-80 = 204, and the height is
     * 125. Dialogue then starts at 671 and ends at 801, above the bottom at 830.
     */
    static Rect cinematicMetrics(Viewport viewport, float scale) {
        Rect curves = cinematicCurveEditor(viewport, scale);
        float safeScale = normalizedScale(scale);
        float y = curves.bottom() + PANEL_GAP * safeScale;
        float availableHeight = workbenchBottom(viewport) - y - PANEL_GAP * safeScale
                - MIN_CENTER_HEIGHT * safeScale;
        float height = Math.min(CINEMATIC_METRICS_HEIGHT * safeScale, availableHeight);
        return new Rect(curves.x(), y, curves.width(), Math.max(MIN_TOOL_HEIGHT * 0.8f, height));
    }

    /**
     * Top of the tool column, one gap right of the actors panel. Its height leaves two gaps and
     * two minimum tool heights for the movement and player list panels. At scale 1 with a bottom
     * of 830: min(260, 830-48-32-200) = 260.
     */
    static Rect renderFilter(Viewport viewport, float scale) {
        Rect actors = actors(viewport, scale);
        float safeScale = normalizedScale(scale);
        float x = actors.right() + PANEL_GAP * safeScale;
        float y = viewport.y() + EDGE_MARGIN_Y * safeScale;
        float height = Math.min(RENDER_FILTER_HEIGHT * safeScale,
                workbenchBottom(viewport) - y - PANEL_GAP * safeScale * 2.0f - MIN_TOOL_HEIGHT * 2.0f * safeScale);
        return new Rect(x, y, TOOL_COLUMN_WIDTH * safeScale, Math.max(MIN_TOOL_HEIGHT, height));
    }

    /**
     * Placed one gap under the render filter, leaving room for a gap plus a full player list. In
     * the running example, y is 324 and the height is min(190, 345) = 190.
     */
    static Rect movement(Viewport viewport, float scale) {
        Rect renderFilter = renderFilter(viewport, scale);
        float safeScale = normalizedScale(scale);
        float x = renderFilter.x();
        float y = renderFilter.bottom() + PANEL_GAP * safeScale;
        float height = Math.min(MOVEMENT_HEIGHT * safeScale,
                workbenchBottom(viewport) - y - PANEL_GAP * safeScale - PLAYER_LIST_HEIGHT * safeScale);
        return new Rect(x, y, TOOL_COLUMN_WIDTH * safeScale, Math.max(MIN_TOOL_HEIGHT, height));
    }

    /**
     * Last panel of the column, limited only by the workbench bottom. In the running example, y is
     * 530 and the height is 145.
     */
    static Rect playerList(Viewport viewport, float scale) {
        Rect movement = movement(viewport, scale);
        float safeScale = normalizedScale(scale);
        float x = movement.x();
        float y = movement.bottom() + PANEL_GAP * safeScale;
        float height = Math.min(PLAYER_LIST_HEIGHT * safeScale, workbenchBottom(viewport) - y);
        return new Rect(x, y, TOOL_COLUMN_WIDTH * safeScale, Math.max(MIN_TOOL_HEIGHT, height));
    }

    /**
     * The reserve is whichever is smaller: 250 px or a quarter of the height. A 1080 px viewport
     * gives 250 and a bottom of 830; an 800 px viewport gives 200 and a bottom of 600.
     */
    static float workbenchBottom(Viewport viewport) {
        float timelineReserve = Math.min(TIMELINE_RESERVE, viewport.height() * 0.25f);
        return viewport.bottom() - timelineReserve;
    }

    static float visualsRailLeft(Viewport viewport, float scale) {
        return viewport.right() - VISUALS_RAIL_WIDTH * normalizedScale(scale);
    }

    /**
     * Unlike the public methods, this does not clamp the scale for its gap term, so callers pass
     * an already normalized scale.
     */
    private static float toolAreaRight(Viewport viewport, float scale) {
        return visualsRailLeft(viewport, scale) - PANEL_GAP * scale;
    }

    /**
     * Only a lower bound is applied: 0.5 becomes 0.75, while 2.0 is passed through unchanged.
     */
    private static float normalizedScale(float scale) {
        return Math.max(0.75f, scale);
    }

    /**
     * Screen-space origin and size of the work area.
     */
    record Viewport(float x, float y, float width, float height) {
        float right() {
            return x + width;
        }

        float bottom() {
            return y + height;
        }
    }

    record Rect(float x, float y, float width, float height) {
        float right() {
            return x + width;
        }

        float bottom() {
            return y + height;
        }

        /**
         * The comparisons are strict, so rectangles that only share an edge do not overlap:
         * (0,0,10,10) and (10,0,5,5) fail the test, because the first one's right edge (10) is not
         * greater than the second one's x (10).
         */
        boolean overlaps(Rect other) {
            return x < other.right() && right() > other.x() && y < other.bottom() && bottom() > other.y();
        }
    }
}
