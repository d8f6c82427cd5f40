/*
 * Computes the client's target milliseconds per tick during replay, with a separate entry point
 * for each case. A null target means no target is set. FreezeState carries a captured-freeze
 * slowdown across frames, so the caller must pass each returned freezeState back in on the next
 * call.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FreezeSlowdownFormula;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.SharedConstants;

public final class MinecraftReplayTickrateBridge {

    public static final int NO_FROZEN_TICKS_TO_RUN = 0;

    private MinecraftReplayTickrateBridge() {
    }

    /**
     * serverTickStart is the replay tick where the freeze began, and clientTickStart is the client
     * tick count it is measured from. -1 marks the state as inactive; active() checks only
     * clientTickStart.
     */
    public record FreezeState(int serverTickStart, double clientTickStart) {
        public static FreezeState reset() {
            return new FreezeState(-1, -1.0);
        }

        public boolean active() {
            return clientTickStart >= 0.0;
        }
    }

    public record TickTargetResult(Float tickTargetMillis, FreezeState freezeState, int frozenTicksToRun) {
    }

    public static TickTargetResult replayWithoutLevel(FreezeState previousState) {
        return new TickTargetResult(null, FreezeState.reset(), NO_FROZEN_TICKS_TO_RUN);
    }

    /**
     * The freeze state is kept as it was, not reset, so a freeze can resume when playback
     * continues.
     */
    public static TickTargetResult pausedOrMissingEditor(
            FreezeState previousState,
            BooleanSupplier tickRateRunsNormally,
            DoubleSupplier tickRateMillisecondsPerTick
    ) {
        if (tickRateRunsNormally.getAsBoolean()) {
            return new TickTargetResult(
                    (float) tickRateMillisecondsPerTick.getAsDouble(),
                    previousState,
                    NO_FROZEN_TICKS_TO_RUN
            );
        }
        return new TickTargetResult(null, previousState, NO_FROZEN_TICKS_TO_RUN);
    }

    public static TickTargetResult activeReplay(
            FreezeState previousState,
            boolean timerPresent,
            BooleanSupplier tickRateRunsNormally,
            double partialReplayTick,
            long clientTickCount,
            double timerDeltaTickResidual,
            float captureTickrate,
            boolean captureFrozen,
            int captureFrozenDelay,
            DoubleSupplier desiredReplayTickRate
    ) {
        FreezeState freezeState = previousState;

        // The slowdown applies only to a frozen capture with a positive delay and a present timer;
        // any other case ends the freeze.
        if (captureFrozen && captureFrozenDelay > 0 && timerPresent) {
            int frozenTicksToRun = 0;
            if (!freezeState.active()) {
                // A freeze starts at the truncated replay tick and the next client tick.
                // frozenTicksToRun is nonzero only on this first call.
                freezeState = new FreezeState((int) partialReplayTick, clientTickCount + 1L);
                frozenTicksToRun = frozenTicksToRun(captureFrozenDelay);
            }

            double deltaFromStart = partialReplayTick - freezeState.serverTickStart();
            // Inside the window of captureFrozenDelay replay ticks, the freeze slowdown applies.
            // Past it, control falls through to the normal target with the state still active, so
            // no new freeze starts until the state is reset.
            if (deltaFromStart >= 0.0 && deltaFromStart <= captureFrozenDelay) {
                return new TickTargetResult(
                        calculateFreezeTickTargetMillis(
                                captureTickrate,
                                captureFrozenDelay,
                                deltaFromStart,
                                clientTickCount,
                                timerDeltaTickResidual,
                                freezeState.clientTickStart()
                        ),
                        freezeState,
                        frozenTicksToRun
                );
            }
        } else {
            freezeState = FreezeState.reset();
        }

        return normalTickTargetMillis(
                freezeState,
                tickRateRunsNormally,
                captureTickrate,
                desiredReplayTickRate
        );
    }

    private static int frozenTicksToRun(int frozenDelay) {
        // A delay of up to 5 ticks runs 1 frozen tick, and any longer delay runs 2.
        return frozenDelay <= 5 ? 1 : 2;
    }

    private static float calculateFreezeTickTargetMillis(
            float captureTickrate,
            int frozenDelay,
            double deltaFromStart,
            long clientTickCount,
            double timerDeltaTickResidual,
            double clientTickStart
    ) {
        double freezeClientTicks = frozenDelay <= 5 ? 0.999 : 1.999;
        double freezeDerivative = frozenDelay <= 5 ? 1.0 : 0.5;
        double freezePowerBase = FreezeSlowdownFormula.getFreezePowerBase(
                frozenDelay,
                freezeDerivative
        );
        double clientTicks = freezeClientTicks * FreezeSlowdownFormula.calculateFreezeClientTick(
                deltaFromStart,
                frozenDelay,
                freezePowerBase
        );
        double currentClientTicks = clientTickCount + timerDeltaTickResidual - clientTickStart;

        // The gap between the target and the elapsed client ticks becomes a rate fraction clamped
        // to [0.01, 1]. For example, at a capture rate of 20 a gap of 0.5 gives 10 ticks/s, or 100
        // ms. A gap of 0.01 or less gives 0.2 ticks/s, or 5000 ms.
        double freezeRate = Math.max(0.01f, Math.min(1.0, clientTicks - currentClientTicks));
        float tickrate = Math.max(1.0f, captureTickrate) * (float) freezeRate;
        return 1000.0f / tickrate;
    }

    private static TickTargetResult normalTickTargetMillis(
            FreezeState freezeState,
            BooleanSupplier tickRateRunsNormally,
            float captureTickrate,
            DoubleSupplier desiredReplayTickRate
    ) {
        if (tickRateRunsNormally.getAsBoolean()) {
            // The desired rate is scaled against the standard 20 ticks per second. For example, a
            // capture rate of 20 and a desired rate of 10 give 10 ticks/s, or 100 ms; a product
            // below 1 is clamped to 1, giving 1000 ms.
            float manualMultiplier = (float) desiredReplayTickRate.getAsDouble() / SharedConstants.TICKS_PER_SECOND;
            return new TickTargetResult(
                    1000.0f / Math.max(1.0f, captureTickrate * manualMultiplier),
                    freezeState,
                    NO_FROZEN_TICKS_TO_RUN
            );
        }
        return new TickTargetResult(null, freezeState, NO_FROZEN_TICKS_TO_RUN);
    }
}
