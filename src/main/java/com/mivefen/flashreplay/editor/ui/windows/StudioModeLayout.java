package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.combo_options.StudioMode;

import java.util.Objects;
import java.util.Set;

/**
 * Presentation policy for the Studio mode switcher.
 *
 * <p>This layer decides which existing Studio surfaces should participate in the current mode's layout. It does not
 * mutate any scene, export, preview, or editor data.</p>
 */
public final class StudioModeLayout {
    /**
     * Windows whose open state the mode switch controls. Windows not listed here are never closed
     * or opened by applyMode.
     */
    private static final Set<String> MODE_MANAGED_WINDOW_IDS = Set.of(
            WindowType.CINEMATIC_PROJECT.windowId(),
            WindowType.CINEMATIC_PROJECT_SELECTOR.windowId(),
            WindowType.CINEMATIC_CURVE_EDITOR.windowId(),
            WindowType.CINEMATIC_METRICS.windowId(),
            WindowType.ACTORS.windowId(),
            WindowType.CAPTURE_HUB.windowId()
    );

    /**
     * Managed windows that render in every mode once opened. ACTORS is left out, so it renders
     * only where it is a mode default, which is DIRECTOR only.
     */
    private static final Set<String> MANUALLY_OPENABLE_IN_EVERY_MODE = Set.of(
            WindowType.CINEMATIC_PROJECT.windowId(),
            WindowType.CINEMATIC_PROJECT_SELECTOR.windowId(),
            WindowType.CINEMATIC_CURVE_EDITOR.windowId(),
            WindowType.CINEMATIC_METRICS.windowId(),
            WindowType.CAPTURE_HUB.windowId()
    );

    private StudioModeLayout() {
    }

    /**
     * Gives the selected mode a minimal default shell: managed windows that are not defaults of the mode are closed
     * and the mode's defaults are opened. Non-managed workspace windows are left untouched.
     */
    public static void applyMode(StudioMode mode, Set<String> openWindowIds) {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(openWindowIds, "openWindowIds");
        Set<String> defaults = defaultOpenWindowIds(mode);
        // Mutates the caller's set, which must therefore be mutable. In DIRECTOR, {CAPTURE_HUB, X}
        // becomes {X, ACTORS}: the managed non-default is dropped, the unmanaged X is kept.
        openWindowIds.removeIf(id -> MODE_MANAGED_WINDOW_IDS.contains(id) && !defaults.contains(id));
        openWindowIds.addAll(defaults);
    }

    /**
     * Returns whether a registered window may participate in the layout while a mode is active.
     */
    public static boolean rendersWindow(StudioMode mode, WindowType window) {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(window, "window");
        return rendersWindowId(mode, window.windowId());
    }

    private static boolean rendersWindowId(StudioMode mode, String id) {
        if (MANUALLY_OPENABLE_IN_EVERY_MODE.contains(id)) {
            return true;
        }
        // Unmanaged windows always render. Managed ones outside the set above render only as a
        // mode default.
        return !MODE_MANAGED_WINDOW_IDS.contains(id) || defaultOpenWindowIds(mode).contains(id);
    }

    /**
     * Returns the actual render/input-participation state for a window. A window is considered open only when the
     * persistent open-window shell says so and the chosen mode is not actively suppressing that window.
     */
    public static boolean isWindowOpenAndRendered(StudioMode mode, Set<String> openWindowIds, WindowType window) {
        Objects.requireNonNull(openWindowIds, "openWindowIds");
        Objects.requireNonNull(window, "window");
        return openWindowIds.contains(window.windowId()) && rendersWindow(mode, window);
    }

    /**
     * The switch has no default branch, so a new StudioMode needs a case here.
     */
    public static Set<String> defaultOpenWindowIds(StudioMode mode) {
        return switch (mode) {
            case SIMPLE, PRO -> Set.of();
            case DIRECTOR -> Set.of(WindowType.ACTORS.windowId());
        };
    }

    public static StudioMode editWorkspaceMode() {
        return StudioMode.PRO;
    }

    public static StudioMode actWorkspaceMode() {
        return StudioMode.DIRECTOR;
    }

    /**
     * Every mode except DIRECTOR, SIMPLE included, counts as the edit workspace.
     */
    public static boolean isEditWorkspace(StudioMode mode) {
        return mode != StudioMode.DIRECTOR;
    }

    public static boolean isActWorkspace(StudioMode mode) {
        return mode == StudioMode.DIRECTOR;
    }

    public static boolean showsTimeline(StudioMode mode) {
        return mode != StudioMode.SIMPLE;
    }

    public static boolean showsTimeline(StudioMode mode, Set<String> openWindowIds) {
        // The set is only null-checked; the result depends on the mode alone.
        Objects.requireNonNull(openWindowIds, "openWindowIds");
        return showsTimeline(mode);
    }

    /**
     * Returns true when the Actors window has just been opened, in which case the timeline is closed.
     */
    static boolean closesTimelineOnInitialWindowOpen(WindowType window, boolean justOpened) {
        Objects.requireNonNull(window, "window");
        return window == WindowType.ACTORS && justOpened;
    }

    public static boolean showsSceneVisuals(StudioMode mode, Set<String> openWindowIds) {
        Objects.requireNonNull(openWindowIds, "openWindowIds");
        // Scene visuals are hidden only while Actors is both open and rendered, which
        // rendersWindow allows only in DIRECTOR.
        return !isWindowOpenAndRendered(mode, openWindowIds, WindowType.ACTORS);
    }

    public static boolean showsCurveEditor(StudioMode mode) {
        return mode != StudioMode.SIMPLE;
    }

    public static boolean showsDirectorTools(StudioMode mode) {
        return mode == StudioMode.DIRECTOR || mode == StudioMode.PRO;
    }
}
