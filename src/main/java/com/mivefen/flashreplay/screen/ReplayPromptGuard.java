/*
 * Timing and input gates for a replay prompt. Activation waits 500 ms after opening. Arming also
 * needs the activation input released. Saving needs both an armed state and a click in progress.
 */
package com.mivefen.flashreplay.screen;

final class ReplayPromptGuard {
	static final long ACTIVATION_DELAY_MILLIS = 500L;

	private ReplayPromptGuard() {
	}

	static boolean canActivate(final long openedAtMillis, final long nowMillis) {
		// Example: opened at 1000, now 1499 gives false; now 1500 gives true.
		return nowMillis - openedAtMillis >= ACTIVATION_DELAY_MILLIS;
	}

	static boolean canArm(final long openedAtMillis, final long nowMillis, final boolean activationInputDown) {
		return canActivate(openedAtMillis, nowMillis) && !activationInputDown;
	}

	static boolean canSave(final boolean armed, final boolean mouseClickInProgress) {
		return armed && mouseClickInProgress;
	}
}
