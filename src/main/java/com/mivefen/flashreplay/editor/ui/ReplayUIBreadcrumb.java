/*
 * Builds a "scene / shot / take" line from the active cinematic editor backend. It can return the
 * line as a string or draw it as disabled text, and the clickable form also reports a left click
 * on it. With no editor backend, or when every name is null or blank, nothing is drawn and the
 * string form returns null.
 */
package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiMouseButton;

public final class ReplayUIBreadcrumb {
    private ReplayUIBreadcrumb() {
    }

    public static void render() {
        renderLine(false);
    }

    public static boolean renderClickable() {
        return renderLine(true);
    }

    /**
     * Returns null rather than an empty string both when no backend exists and when compose finds
     * no usable name.
     */
    public static String activeLine() {
        CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (editor == null) return null;
        CinematicShot shot = editor.activeShot();
        CinematicScene scene = editor.activeScene();
        CinematicTake take = editor.activeTake();
        String line = compose(scene == null ? null : scene.name, shot == null ? null : shot.name,
                take == null ? null : take.name);
        return line.isEmpty() ? null : line;
    }

    /**
     * Returns true only when clickable is set and the text just drawn was left-clicked;
     * non-clickable calls always return false, as do the early returns that draw nothing.
     */
    private static boolean renderLine(boolean clickable) {
        CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (editor == null) return false;
        editor.project();
        CinematicShot shot = editor.activeShot();
        CinematicScene scene = editor.activeScene();
        CinematicTake take = editor.activeTake();
        String line = compose(scene == null ? null : scene.name,
                shot == null ? null : shot.name,
                take == null ? null : take.name
        );
        if (line.isEmpty()) {
            return false;
        }
        ImGui.textDisabled(line);
        // isItemClicked refers to the text just drawn, so it must run before spacing().
        boolean clicked = clickable && ImGui.isItemClicked(ImGuiMouseButton.Left);
        ImGui.spacing();
        return clicked;
    }

    /**
     * {@code scene / shot / take}, skipping blank segments.
     */
    static String compose(String scene, String shot, String take) {
        // Null and blank parts are dropped, and the separator goes only between kept parts, so
        // ("A", " ", "C") gives "A / C" and three blanks give "".
        StringBuilder out = new StringBuilder();
        for (String part : new String[]{scene, shot, take}) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(" / ");
            }
            out.append(part);
        }
        return out.toString();
    }

}
