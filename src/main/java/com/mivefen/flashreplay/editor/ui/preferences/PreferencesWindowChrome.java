/*
 * Forwards Preferences' minimize, maximize-toggle and close requests to one native window handle
 * through GlfwOps. The interface lets a substitute replace the real GLFW calls. Each action runs
 * through runWindowAction, which logs a RuntimeException and swallows it, so a failing native call
 * or close callback never reaches the caller. The state query follows the same rule and reports
 * not-maximized when the query fails.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import java.util.Objects;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Applies native host-window actions requested from Preferences. */
public final class PreferencesWindowChrome {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/preferences");

    /** Minimal GLFW surface used by the window chrome. */
    public interface GlfwOps {
        void iconify(long window);
        void maximize(long window);
        void restore(long window);
        boolean isMaximized(long window);

        /** The production path calls GLFW directly. */
        GlfwOps SYSTEM = new GlfwOps() {
            @Override public void iconify(long window) { GLFW.glfwIconifyWindow(window); }
            @Override public void maximize(long window) { GLFW.glfwMaximizeWindow(window); }
            @Override public void restore(long window) { GLFW.glfwRestoreWindow(window); }
            @Override public boolean isMaximized(long window) {
                // GLFW returns the attribute as an int, so it is compared with GLFW_TRUE rather
                // than read as a boolean.
                return GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE;
            }
        };
    }

    private final GlfwOps glfw;
    private final long window;
    private final Runnable closeAction;

    public PreferencesWindowChrome(GlfwOps glfw, long window, Runnable closeAction) {
        this.glfw = Objects.requireNonNull(glfw, "glfw");
        this.window = window;
        this.closeAction = Objects.requireNonNull(closeAction, "closeAction");
    }

    /** Creates the production adapter for {@code Minecraft.getInstance().getWindow().handle()}. */
    public static PreferencesWindowChrome forMinecraftWindow(Runnable closeAction) {
        return new PreferencesWindowChrome(GlfwOps.SYSTEM, Minecraft.getInstance().getWindow().handle(), closeAction);
    }

    public void minimize() {
        runWindowAction("minimize", () -> glfw.iconify(window));
    }

    public void toggleMaximized() {
        runWindowAction("toggle maximize", () -> {
            // The state is read on every call, so a maximize or restore done outside Preferences
            // is still toggled correctly.
            if (glfw.isMaximized(window)) glfw.restore(window);
            else glfw.maximize(window);
        });
    }

    public boolean isMaximized() {
        try { return glfw.isMaximized(window); }
        catch (RuntimeException exception) {
            LOGGER.warn("Could not query the Minecraft window state for Preferences", exception);
            // A failed query is treated as not maximized, so callers always get a usable answer
            // instead of an exception.
            return false;
        }
    }

    public void closePreferences() {
        // The supplied close callback is wrapped too, so an exception it throws is logged like a
        // failed window call.
        runWindowAction("close Preferences", closeAction);
    }

    private void runWindowAction(String action, Runnable operation) {
        try { operation.run(); }
        catch (RuntimeException exception) {
            // SLF4J treats the trailing exception after the placeholder argument as the throwable,
            // so the stack trace is logged.
            LOGGER.warn("Could not {} the Minecraft window from Preferences", action, exception);
        }
    }
}
