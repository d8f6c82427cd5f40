/*
 * Hosts the Preferences surface as a Minecraft Screen that paints a layered backdrop and swallows
 * every input event. Each frame, render draws a captured previous screen or, when none was
 * captured, checks for a loaded world. It then blurs that background, falls back to an opaque fill
 * when any step fails, and finishes with a scrim. The BackgroundRenderer seam separates those
 * painting steps so each failure can be caught on its own. Escape, onClose and removed forward to
 * the controller together with the generation fixed at construction.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Minimal host screen: it captures all input and paints the backdrop behind the
 * Preferences surface, giving the Minecraft client a {@code Screen} to push.
 */
public final class PreferencesHostScreen extends Screen {
    /**
     * Opaque ARGB fill used whenever no backdrop can be drawn or a later painting step throws.
     */
    private static final int FALLBACK_COLOR = 0xFF14181A;
    /**
     * Read once at class load, so the scrim colour stays fixed for the life of the class.
     */
    private static final int SCRIM_COLOR = PreferencesSurfaceOpacity.hostScrimArgb();

    private final PreferencesSurfaceController controller;
    /**
     * Passed unchanged to every controller call this host makes.
     */
    private final long generation;
    /**
     * Null means no screen was captured, and render then looks for a loaded world instead.
     */
    private final Screen previousScreen;
    private final EscapePolicy escapePolicy;
    private final BackgroundRenderer backgroundRenderer;
    private final boolean pauseGame;

    /**
     * Uses no previous screen, reads Escape ownership from the controller, and leaves the game
     * unpaused.
     */
    public PreferencesHostScreen(final PreferencesSurfaceController controller, final long generation) {
        this(controller, generation, null, controller::childOwnsEscape);
    }

    public PreferencesHostScreen(final PreferencesSurfaceController controller,
                                 final long generation,
                                 final Screen previousScreen,
                                 final EscapePolicy escapePolicy) {
        this(controller, generation, previousScreen, escapePolicy, false);
    }

    public PreferencesHostScreen(final PreferencesSurfaceController controller,
                                 final long generation,
                                 final Screen previousScreen,
                                 final EscapePolicy escapePolicy,
                                 final boolean pauseGame) {
        super(Component.empty());
        this.controller = controller;
        this.generation = generation;
        this.previousScreen = previousScreen;
        this.escapePolicy = escapePolicy;
        this.pauseGame = pauseGame;
        this.backgroundRenderer = new VanillaBackgroundRenderer();
    }

    /**
     * Package-private variant that accepts a caller-supplied renderer; the game is never paused
     * with this constructor.
     */
    PreferencesHostScreen(final PreferencesSurfaceController controller,
                          final long generation,
                          final Screen previousScreen,
                          final EscapePolicy escapePolicy,
                          final BackgroundRenderer backgroundRenderer) {
        super(Component.empty());
        this.controller = controller;
        this.generation = generation;
        this.previousScreen = previousScreen;
        this.escapePolicy = escapePolicy;
        this.pauseGame = false;
        this.backgroundRenderer = backgroundRenderer;
    }

    public long generation() {
        return generation;
    }

    @Override
    public boolean isPauseScreen() {
        return pauseGame;
    }

    /**
     * True only for a non-null request whose origin is PAUSE, so a null request yields false.
     */
    static boolean shouldPauseGame(final PreferencesOpenRequest request) {
        return request != null && request.origin() == PreferencesOpenRequest.Origin.PAUSE;
    }

    @Override
    public void render(final GuiGraphics graphics,
                       final int mouseX,
                       final int mouseY,
                       final float partialTick) {
        // Tracks whether anything worth blurring is on screen; it starts false so that any failure
        // below leaves the opaque fallback in charge.
        boolean backgroundReady = false;
        if (previousScreen != null) {
            try {
                backgroundRenderer.renderPrevious(previousScreen, graphics, mouseX, mouseY, partialTick);
                backgroundReady = true;
            } catch (final RuntimeException ignored) {
                // If the captured screen cannot render, fall through to the opaque backdrop.
            }
        } else {
            // Without a captured screen, a loaded level counts as a background even though nothing
            // is painted here beforehand.
            try {
                backgroundReady = backgroundRenderer.hasWorldFrame();
            } catch (final RuntimeException ignored) {
                // Treat an unavailable active level as a missing background.
            }
        }
        // Blur runs only over a background; if it throws, the flag drops so the opaque fill covers
        // the partly drawn frame.
        if (backgroundReady) {
            try {
                backgroundRenderer.renderBlur(graphics, partialTick);
            } catch (final RuntimeException ignored) {
                backgroundReady = false;
            }
        }
        if (!backgroundReady) {
            renderFallback(graphics);
        }
        // The scrim is always painted last, on top of whichever backdrop was drawn; if it throws,
        // the opaque fill is painted over everything instead.
        try {
            backgroundRenderer.renderScrim(graphics, width, height);
        } catch (final RuntimeException ignored) {
            renderFallback(graphics);
        }
    }

    /**
     * Every key press is consumed by returning true, so nothing reaches the screen underneath.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            try {
                // A child that owns Escape gets it first; otherwise Escape closes Preferences.
                if (escapePolicy.childOwnsEscape()) {
                    return true;
                }
            } catch (final RuntimeException ignored) {
                // Capture Escape rather than closing while ownership is unknown.
                return true;
            }
            // Reached only for Escape, and only when the policy answered false.
            controller.close(generation);
        }
        return true;
    }

    /**
     * The input handlers from here on return true unconditionally, so the host captures all
     * keyboard and mouse input without acting on it.
     */
    @Override
    public boolean keyReleased(final KeyEvent event) {
        return true;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        return true;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean isDoubleClick) {
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event,
                                final double dragX,
                                final double dragY) {
        return true;
    }

    @Override
    public boolean mouseScrolled(final double mouseX,
                                 final double mouseY,
                                 final double scrollX,
                                 final double scrollY) {
        return true;
    }

    /**
     * Makes the same call as Escape, so closing through the Screen API and closing through the key
     * reach the controller the same way.
     */
    @Override
    public void onClose() {
        controller.close(generation);
    }

    /**
     * Runs when the client takes this screen off display; the controller hears about removal
     * through a call separate from close.
     */
    @Override
    public void removed() {
        controller.hostRemoved(generation);
    }

    /**
     * Last resort; a failure here is swallowed and the frame is left as drawn.
     */
    private void renderFallback(final GuiGraphics graphics) {
        try {
            backgroundRenderer.renderOpaqueFallback(graphics, width, height);
        } catch (final RuntimeException ignored) {
            // No further fallback is available.
        }
    }

    @FunctionalInterface
    public interface EscapePolicy {
        /**
         * Whether a child currently has first claim on Escape.
         */
        boolean childOwnsEscape();
    }

    /**
     * Backdrop painting steps of the host; a failure in any of them falls back to an opaque fill.
     */
    public interface BackgroundRenderer {
        /**
         * Whether a world frame exists to blur when no previous screen was captured.
         */
        boolean hasWorldFrame();
        void renderPrevious(Screen previousScreen,
                            GuiGraphics graphics,
                            int mouseX,
                            int mouseY,
                            float partialTick);
        void renderBlur(GuiGraphics graphics, float partialTick);
        void renderOpaqueFallback(GuiGraphics graphics, int width, int height);
        void renderScrim(GuiGraphics graphics, int width, int height);
    }

    /**
     * Default renderer backed by the host's own Minecraft instance and Screen helpers.
     */
    private final class VanillaBackgroundRenderer implements BackgroundRenderer {
        @Override
        public boolean hasWorldFrame() {
            // The minecraft field is null until the screen is initialised, so this guards both
            // that field and a missing level.
            return minecraft != null && minecraft.level != null;
        }

        @Override
        public void renderPrevious(final Screen previous,
                                   final GuiGraphics graphics,
                                   final int mouseX,
                                   final int mouseY,
                                   final float partialTick) {
            previous.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void renderBlur(final GuiGraphics graphics, final float partialTick) {
            // Without a client, blur is skipped silently, and render still treats the background
            // as ready.
            final Minecraft minecraft = PreferencesHostScreen.this.minecraft;
            if (minecraft == null) {
                return;
            }
            final int configuredRadius = minecraft.options.getMenuBackgroundBlurriness();
            final int preferencesRadius = PreferencesBackgroundBlur.radius(configuredRadius);
            // The configured menu blur is clamped to 0..2; when clamping changes nothing, the blur
            // runs as is. For example, a configured 1 stays 1 and renders directly.
            if (preferencesRadius == configuredRadius) {
                renderScreenBlur(graphics, partialTick);
                return;
            }
            // Otherwise the shared option holds the clamped value for this one call: a configured
            // 5 becomes 2, and the finally block restores 5 even if rendering throws.
            minecraft.options.menuBackgroundBlurriness().set(preferencesRadius);
            try {
                renderScreenBlur(graphics, partialTick);
            } finally {
                // Preserve the observable option value across render failures.
                minecraft.options.menuBackgroundBlurriness().set(configuredRadius);
            }
        }

        private void renderScreenBlur(final GuiGraphics graphics, final float partialTick) {
            // Draws through Screen's blurred-background helper, which runs while the option holds
            // the value chosen above.
            PreferencesHostScreen.this.renderBlurredBackground(graphics);
        }

        @Override
        public void renderOpaqueFallback(final GuiGraphics graphics, final int width, final int height) {
            // Fills the whole width by height area from the top-left origin.
            graphics.fill(0, 0, width, height, FALLBACK_COLOR);
        }

        @Override
        public void renderScrim(final GuiGraphics graphics, final int width, final int height) {
            graphics.fill(0, 0, width, height, SCRIM_COLOR);
        }
    }
}
