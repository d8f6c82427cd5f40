package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.compat.IrisApiWrapper;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/**
 * Shared pause-screen drain used while the client waits between export frames.
 */
final class ExportPauseScreenDrain {

	static final long STALE_UI_THROTTLE_MS = 50L;

	static final long FORCE_DISMISS_SCREEN_AFTER_MS = 5_000L;

	static final long FORCE_DISMISS_OVERLAY_AFTER_MS = 15_000L;

	private static final int CLEAR_COLOR_AND_DEPTH = GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT;

	private ExportPauseScreenDrain() {}

	/**
	 * Renders until no screen or overlay is left and the dummy budget is spent. The budget counts
	 * down during UI frames too. With budget 2 and UI for three iterations, the frames are: UI
	 * (2→1), UI (1→0), UI (0), then stop.
	 */
	static void run(ExportJob job, ExportTickContext ctx, DeltaTracker.Timer timer, int extraDummyFrames) {
		boolean frozen = ctx.frozen();
		// Captured once, so escalation measures total drain time, not the time a single screen has
		// been up.
		long drainStartMillis = System.currentTimeMillis();
		int dummyBudget = extraDummyFrames;
		for (;;) {
			DrainPlan plan = DrainPlan.evaluate(uiPresent(), dummyBudget);
			if (!plan.continueDraining()) return;
			dummyBudget = plan.budgetAfterThisFrame();
			if (plan.tickClientThisFrame()) {
				// Client ticks run only while UI is present, so screens can progress or close.
				// Dummy-only frames render without ticking.
				job.runClientTick(frozen);
			}
			presentOneFrame(job, timer);
			// Re-checked after rendering, so no sleep follows the frame that cleared the UI.
			if (uiPresent()) {
				throttleAndEscalate(drainStartMillis);
			}
			// The freeze state and timer are reapplied after every frame, before the next plan is
			// evaluated.
			job.updateClientFreeze(frozen);
			ctx.applyTimer(timer);
		}
	}

	private static boolean uiPresent() {
		Minecraft mc = Minecraft.getInstance();
		return mc.getOverlay() != null || mc.screen != null;
	}

	private static void presentOneFrame(ExportJob job, DeltaTracker.Timer timer) {
		Minecraft mc = Minecraft.getInstance();
		Window window = mc.getWindow();
		RenderTarget renderTarget = mc.getMainRenderTarget();

		// Clears color to 0 and depth to 1.0 before each render.
		RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
				renderTarget.getColorTexture(), 0, renderTarget.getDepthTexture(), 1.0D);
		if (IrisApiWrapper.isIrisAvailable() && IrisApiWrapper.isShaderPackInUse()) {
			IrisApiWrapper.ensurePipelinePreparedForExport();
		}
		mc.gameRenderer.render(timer, true);

		// Framebuffer-size changes are off only around the blit and display update.
		job.setShouldChangeFramebufferSize(false);
		renderTarget.blitToScreen();
		window.updateDisplay(null);
		job.setShouldChangeFramebufferSize(true);
	}

	/**
	 * Sleeps briefly while UI is still present, escalating to forced dismissal if it stays stale.
	 */
	private static void throttleAndEscalate(long drainStartMillis) {
		ExportWaits.sleepMillis(STALE_UI_THROTTLE_MS, "waiting for pause overlay to disappear");
		StaleUiEscalation escalation = StaleUiEscalation.since(drainStartMillis, System.currentTimeMillis());
		Minecraft mc = Minecraft.getInstance();
		if (escalation.shouldForceDismissScreen()) {
			// Runs on every throttled iteration once past the threshold, not just once.
			mc.setScreen(null);
		}
		if (escalation.shouldForceDismissOverlay()) {
			mc.setOverlay(null);
		}
	}

	/**
	 * One iteration step for the pause/budget state machine.
	 *
	 * @param continueDraining {@code true} when more GPU frames should be rendered this pass
	 * @param tickClientThisFrame {@code true} when {@code runClientTick} should run (UI still present)
	 * @param budgetAfterThisFrame dummy-frame budget after accounting for this frame
	 */
	record DrainPlan(boolean continueDraining, boolean tickClientThisFrame, int budgetAfterThisFrame) {

		/**
		 * Start-of-iteration gate across pause, loading, and generic screens.
		 * Keeps rendering if either a UI is still present or dummy budget remains,
		 * and decrements the budget only when a dummy frame is consumed this iteration.
		 */
		static DrainPlan evaluate(boolean uiPresent, int dummyBudgetRemaining) {
			boolean budgetLeft = dummyBudgetRemaining > 0;
			boolean keepGoing = uiPresent || budgetLeft;
			if (!keepGoing) return new DrainPlan(false, false, dummyBudgetRemaining);
			// The budget drops whenever it is positive, even on frames that UI keeps going.
			int nextBudget = budgetLeft ? dummyBudgetRemaining - 1 : dummyBudgetRemaining;
			return new DrainPlan(true, uiPresent, nextBudget);
		}
	}

	/**
	 * Escalation thresholds while a screen or overlay stays up during the drain. Forces
	 * {@link Minecraft#setScreen(net.minecraft.client.gui.screens.Screen)} and
	 * {@link Minecraft#setOverlay(net.minecraft.client.gui.screens.Overlay)} to {@code null} so the drain
	 * cannot spin forever.
	 *
	 * <p>Thresholds are well above {@link #STALE_UI_THROTTLE_MS}: 5&nbsp;s for a generic screen,
	 * 15&nbsp;s for an overlay.
	 */
	record StaleUiEscalation(long elapsedMillis) {

		static StaleUiEscalation since(long startMillis, long nowMillis) {
			return new StaleUiEscalation(elapsedSinceClamped(startMillis, nowMillis));
		}

		/**
		 * Treats a wall clock that stepped backwards as zero elapsed, so no escalation happens on a
		 * negative duration.
		 */
		static long elapsedSinceClamped(long startMillis, long nowMillis) {
			// A wall clock that stepped backwards yields 0.
			if (startMillis > nowMillis) return 0L;
			return nowMillis - startMillis;
		}

		/**
		 * Strictly greater: at exactly 5,000 ms nothing is dismissed yet.
		 */
		boolean shouldForceDismissScreen() { return elapsedMillis > FORCE_DISMISS_SCREEN_AFTER_MS; }

		boolean shouldForceDismissOverlay() { return elapsedMillis > FORCE_DISMISS_OVERLAY_AFTER_MS; }
	}
}
