/*
 * Answers width and height queries for a game Window with that window's framebuffer pixel size.
 * Each query goes through one shared FramebufferCache, which calls GLFW only when the handle or
 * the Window's recorded framebuffer width and height differ from the previous call. Otherwise it
 * returns the stored size. The cache reaches GLFW only through a FramebufferProbe passed to its
 * constructor, so its refresh logic depends only on a function from handle to size. The cache's
 * fields are mutable state shared by every call.
 */
package com.mivefen.flashreplay;

import com.mojang.blaze3d.platform.Window;

import java.util.Objects;

import org.lwjgl.glfw.GLFW;

/**
 * Reports the physical (framebuffer) pixel dimensions of a GLFW window.
 *
 * <p>The size is read through {@code glfwGetFramebufferSize} and cached. The
 * cache is refreshed whenever the window handle or the framebuffer size
 * cached by {@link Window} changes. Reported dimensions are never below 1.
 */
public final class WindowSizeTracker {
    /**
     * Shared by getWidth and getHeight, so a width query followed by a height query on an
     * unchanged window reads GLFW at most once.
     */
    private static final FramebufferCache FRAMEBUFFER_CACHE =
            new FramebufferCache(WindowSizeTracker::readFramebufferSize);

    private WindowSizeTracker() {
    }

    public static int getWidth(Window window) {
        return currentSize(window).width();
    }

    public static int getHeight(Window window) {
        return currentSize(window).height();
    }

    private static FramebufferSize currentSize(Window window) {
        // A null window fails here, before the cache is touched. The Window's own width and height
        // only serve as change markers; the returned size comes from GLFW.
        Objects.requireNonNull(window, "window");
        return FRAMEBUFFER_CACHE.currentSize(
                window.handle(),
                window.framebufferWidth,
                window.framebufferHeight);
    }

    private static FramebufferSize readFramebufferSize(long windowHandle) {
        // GLFW writes its results into these one-element arrays. Each value is then clamped, so a
        // raw 0x720 becomes 1x720.
        int[] framebufferWidth = new int[1];
        int[] framebufferHeight = new int[1];
        GLFW.glfwGetFramebufferSize(windowHandle, framebufferWidth, framebufferHeight);
        return new FramebufferSize(
                sanitizeDimension(framebufferWidth[0]),
                sanitizeDimension(framebufferHeight[0]));
    }

    static int sanitizeDimension(int rawDimension) {
        // For example, -5 and 0 both give 1, while 1920 stays 1920.
        return Math.max(1, rawDimension);
    }

    @FunctionalInterface
    interface FramebufferProbe {
        FramebufferSize read(long windowHandle);
    }

    static final class FramebufferCache {
        private final FramebufferProbe probe;

        /**
         * Stays false until the first refresh. Without it, a first call with handle 0 and size 0x0
         * would match the zeroed fields and return the 1x1 default without probing.
         */
        private boolean initialized;
        private long cachedWindowHandle;
        private int cachedFramebufferWidth;
        private int cachedFramebufferHeight;
        private FramebufferSize cachedSize = new FramebufferSize(1, 1);

        FramebufferCache(FramebufferProbe probe) {
            this.probe = Objects.requireNonNull(probe, "probe");
        }

        FramebufferSize currentSize(
                long windowHandle,
                int framebufferWidth,
                int framebufferHeight) {
            if (mustRefresh(windowHandle, framebufferWidth, framebufferHeight)) {
                // The probe's result is clamped again, so any probe, not only the GLFW one, yields
                // sizes of at least 1.
                cachedSize = probe.read(windowHandle).sanitized();
                cachedWindowHandle = windowHandle;
                // These store the caller's arguments, not the probe's result. For example,
                // arguments 1920x1080 with a probe result of 3840x2160 record 1920x1080, and a
                // repeat call with 1920x1080 returns 3840x2160 without probing.
                cachedFramebufferWidth = framebufferWidth;
                cachedFramebufferHeight = framebufferHeight;
                initialized = true;
            }
            return cachedSize;
        }

        private boolean mustRefresh(
                long windowHandle,
                int framebufferWidth,
                int framebufferHeight) {
            return !initialized
                    || cachedWindowHandle != windowHandle
                    || cachedFramebufferWidth != framebufferWidth
                    || cachedFramebufferHeight != framebufferHeight;
        }
    }

    record FramebufferSize(int width, int height) {
        FramebufferSize sanitized() {
            return new FramebufferSize(
                    sanitizeDimension(width),
                    sanitizeDimension(height));
        }
    }

    record WindowFramebufferShape(int width, int height) {
        static WindowFramebufferShape from(Window window) {
            return new WindowFramebufferShape(window.framebufferWidth, window.framebufferHeight);
        }
    }
}
