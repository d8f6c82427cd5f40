/*
 * Computes replacement framebuffer sizes, GUI scales and screen sizes while a replay export or the
 * replay editor takes over the main render target, and converts editor frame rectangles into GL
 * coordinates. A size from an active export job wins over the editor size. When neither source
 * applies, every override comes back empty and callers keep their own values. Methods that take
 * callbacks apply an override, or cancel a resize or scale change, only when a size is actually
 * present.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;

/**
 * Pure policy for the temporary main-render-target viewport contract.
 */
public final class ReplayViewportPolicy {
	private static final float MIN_FRAMEBUFFER_SCALE = 0.125f;
	private static final float MAX_FRAMEBUFFER_SCALE = 8.0f;
	/**
	 * Read once at class load from the JVM system property of that name, so changing it later has
	 * no effect.
	 */
	private static final boolean DEBUG_COLOR_GRADE_PREVIEW =
		Boolean.getBoolean("flashreplay.debugColorGradePreview");

	private static long lastColorGradePreviewDebugMillis;

	private ReplayViewportPolicy() {
	}

	@FunctionalInterface
	public interface GuiScaleSink {
		void apply(double guiScale, GuiSize scaledSize);
	}

	public record FramebufferSize(int width, int height) {
	}

	public record GuiSize(int width, int height) {
	}

	/** GL viewport/scissor rectangle for the replay framebuffer (lower-left origin). */
	public record ReplayFrame(int x, int y, int width, int height) {
	}

	private record NormalizedRect(float left, float top, float width, float height) {
	}

	/**
	 * Returns the framebuffer-to-window pixel ratio clamped to 0.125–8, e.g. 2560/1280 gives 2.0.
	 * A zero or negative size on either side gives 1.
	 */
	public static float clampedFramebufferScale(int framebufferPixels, int windowPixels) {
		if (framebufferPixels <= 0 || windowPixels <= 0) {
			return 1;
		}
		return Math.max(MIN_FRAMEBUFFER_SCALE, Math.min(MAX_FRAMEBUFFER_SCALE, (float) framebufferPixels / windowPixels));
	}

	public static int calculateGuiScale(
		int framebufferWidth,
		int framebufferHeight,
		int requestedScale,
		boolean forceEven
	) {
		int guiScale = 1;
		// Starting at 1, steps up until the requested scale is reached or one more step would drop
		// the GUI below 320x240. For 1920x1080 with requestedScale 0, 1 never equals 0, so it
		// climbs to 4 because 1080/5 = 216 < 240. With requestedScale 3 it stops at 3.
		while (guiScale != requestedScale
			&& guiScale < framebufferWidth
			&& guiScale < framebufferHeight
			&& framebufferWidth / (guiScale + 1) >= 320
			&& framebufferHeight / (guiScale + 1) >= 240
		) {
			guiScale++;
		}

		// Rounds an odd result up by one, so requested 3 becomes 4. This can exceed the 320x240
		// limit the loop enforced.
		if (forceEven && guiScale % 2 != 0) {
			guiScale++;
		}

		return guiScale;
	}

	public static GuiSize scaledGuiSize(int framebufferWidth, int framebufferHeight, double guiScale) {
		// Ceiling division done by hand: 1920/4 = 480 exactly stays 480, while 1366/3 = 455.33
		// becomes 456. This keeps the scaled GUI covering every framebuffer pixel.
		int truncatedWidth = (int) (framebufferWidth / guiScale);
		int width = framebufferWidth / guiScale > truncatedWidth
			? truncatedWidth + 1
			: truncatedWidth;
		int truncatedHeight = (int) (framebufferHeight / guiScale);
		int height = framebufferHeight / guiScale > truncatedHeight
			? truncatedHeight + 1
			: truncatedHeight;
		return new GuiSize(width, height);
	}

	public static boolean shouldIgnoreResizeEvent(final long eventWindow, final long activeWindow) {
		return eventWindow != activeWindow;
	}

	public static OptionalInt gameWidthOverride(final float widthScaleFactor) {
		return activeFramebufferSize(widthScaleFactor, 1)
			.map(size -> OptionalInt.of(size.width()))
			.orElseGet(OptionalInt::empty);
	}

	public static OptionalInt gameHeightOverride(final float heightScaleFactor) {
		return activeFramebufferSize(1, heightScaleFactor)
			.map(size -> OptionalInt.of(size.height()))
			.orElseGet(OptionalInt::empty);
	}

	public static OptionalInt screenWidthOverride() {
		return activeEditorFramebufferSize(1, 1)
			.map(size -> OptionalInt.of(size.width()))
			.orElseGet(OptionalInt::empty);
	}

	public static OptionalInt screenHeightOverride() {
		return activeEditorFramebufferSize(1, 1)
			.map(size -> OptionalInt.of(size.height()))
			.orElseGet(OptionalInt::empty);
	}

	public static OptionalInt guiScaleOverride(
		final int requestedScale,
		final boolean forceEven,
		final float widthScaleFactor,
		final float heightScaleFactor
	) {
		// The export size, or else the editor size, is scaled into a GUI scale. An empty size
		// leaves the override empty.
		return activeFramebufferSize(widthScaleFactor, heightScaleFactor)
			.map(size -> OptionalInt.of(calculateGuiScale(
				size.width(),
				size.height(),
				requestedScale,
				forceEven
			)))
			.orElseGet(OptionalInt::empty);
	}

	/**
	 * The receiver is checked even when the value is empty, so a null receiver always fails.
	 */
	public static void applyOptionalInt(final OptionalInt value, final IntConsumer receiver) {
		Objects.requireNonNull(receiver, "receiver");
		value.ifPresent(receiver);
	}

	public static void cancelForeignResize(
		final long eventWindow,
		final long activeWindow,
		final Runnable cancelResize
	) {
		Objects.requireNonNull(cancelResize, "cancelResize");
		if (shouldIgnoreResizeEvent(eventWindow, activeWindow)) {
			cancelResize.run();
		}
	}

	public static void applyScaledGuiOverride(
		final double guiScale,
		final float widthScaleFactor,
		final float heightScaleFactor,
		final GuiScaleSink guiScaleSink,
		final Runnable cancelSetScale
	) {
		Objects.requireNonNull(guiScaleSink, "guiScaleSink");
		Objects.requireNonNull(cancelSetScale, "cancelSetScale");
		// The sink gets the new scale first and the cancel callback runs second. Neither runs when
		// no override size is active.
		activeFramebufferSize(widthScaleFactor, heightScaleFactor)
			.map(size -> scaledGuiSize(size.width(), size.height(), guiScale))
			.ifPresent(scaledSize -> {
				guiScaleSink.apply(guiScale, scaledSize);
				cancelSetScale.run();
			});
	}

	public static ReplayFrame replayUiFrame(
		int realWidth,
		int realHeight,
		int replayFrameX,
		int replayFrameY,
		int replayFrameWidth,
		int replayFrameHeight
	) {
		int width = atLeastOnePixel(replayFrameWidth);
		int height = atLeastOnePixel(replayFrameHeight);
		// Flips from a top-left y to GL's bottom-left origin. With realHeight 1080, y 100 and
		// height 600, the bottom edge is at 700 and glY is 380.
		int frameBottomPx = replayFrameY + height;
		int glY = realHeight - frameBottomPx;
		assert realWidth >= 0 : "framebuffer width must be non-negative";
		return new ReplayFrame(replayFrameX, glY, width, height);
	}

	public static void blitReplayUiFrameIfNeeded(
		final RenderTarget renderTarget,
		final int colorTextureId,
		final boolean noBlend,
		final Runnable cancelVanillaBlit
	) {
		// Intentionally a no-op.
	}

	private static boolean isMainEditorTarget(RenderTarget renderTarget, Minecraft minecraft) {
		// True only for the client's main render target while the replay UI is active.
		return renderTarget == minecraft.getMainRenderTarget()
			&& ReplayUI.isActive();
	}

	private static int atLeastOnePixel(int extent) {
		return Math.max(1, extent);
	}

	private static Optional<FramebufferSize> activeFramebufferSize(
		final float widthScaleFactor,
		final float heightScaleFactor
	) {
		// A non-null export job that asks for a framebuffer change overrides any editor size, and
		// the scale factors are ignored.
		if (FlashReplay.EXPORT_JOB != null && FlashReplay.EXPORT_JOB.shouldChangeFramebufferSize()) {
			return Optional.of(new FramebufferSize(
				FlashReplay.EXPORT_JOB.getWidth(),
				FlashReplay.EXPORT_JOB.getHeight()
			));
		}
		return activeEditorFramebufferSize(widthScaleFactor, heightScaleFactor);
	}

	private static Optional<FramebufferSize> activeEditorFramebufferSize(
		final float widthScaleFactor,
		final float heightScaleFactor
	) {
		// The editor size is used only when the viewport blit is supported and the replay UI asks
		// to modify the viewport.
		if (supportsEditorFramebufferViewportBlit() && ReplayUI.shouldModifyViewport()) {
			return Optional.of(new FramebufferSize(
				ReplayUI.getNewGameWidth(widthScaleFactor),
				ReplayUI.getNewGameHeight(heightScaleFactor)
			));
		}
		return Optional.empty();
	}

	/**
	 * Whether the editor replay framebuffer blit is available.
	 */
	public static boolean supportsEditorFramebufferViewportBlit() {
		return false;
	}
}
