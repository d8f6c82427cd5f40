package com.mivefen.flashreplay.capture.trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Pure edge-detection engine that turns raw local-player health samples into
 * {@link TriggerEvent}s. Mirrors {@link RecordingAutomationDetector}: each
 * trigger fires on its rising edge (not false -> true) so a held state does not
 * re-fire every sample, and {@link #reset()} clears edge state at
 * recording-session boundaries.
 *
 * <p>A death is reported as DEATH only; a death sample does not also emit
 * LOW_HEALTH (death wins where the two rules would overlap).
 */
public final class LocalPlayerTriggerDetector {
    /**
     * Inclusive bound: health equal to the threshold counts as low. Only positive values are
     * accepted, via the setter.
     */
    private float lowHealthThreshold;

    private boolean wasLowHealth;

    private boolean wasDead;

    private boolean wasFallFlying;

    private boolean wasOnFire;

    private boolean wasInCombat;

    /**
     * @param lowHealthThreshold health at or below this triggers LOW_HEALTH,
     *                           must be positive
     */
    public LocalPlayerTriggerDetector(float lowHealthThreshold) {
        this.setLowHealthThreshold(lowHealthThreshold);
    }

    /**
     * Updates the LOW_HEALTH threshold. Takes effect on the next
     * {@link #sample} call; edge state is preserved so a held low-health state
     * does not re-fire when the value changes mid-recording.
     */
    public void setLowHealthThreshold(float lowHealthThreshold) {
        if (lowHealthThreshold <= 0f) {
            throw new IllegalArgumentException("low health threshold must be positive");
        }

        this.lowHealthThreshold = lowHealthThreshold;
    }

    /**
     * Records one local-player sample and returns any trigger events newly true
     * since the prior non-missing sample. Empty when the player is absent or no
     * state changed. Death takes precedence over low health.
     */
    public List<TriggerEvent> sample(Sample sample) {
        // A null sample means the player is absent. Clearing edge state here makes any condition
        // still held when the player returns fire again.
        if (sample == null) {
            this.reset();
            return List.of();
        }

        // A sample at or below zero health counts as death even when the dead flag is false.
        boolean dead = sample.dead() || sample.health() <= 0f;
        // Low health is forced false while dead, so wasLowHealth drops during death. With
        // threshold 6 and health 4, then 0, then 4, the events are LOW_HEALTH, DEATH, LOW_HEALTH.
        boolean lowHealth = !dead && sample.health() <= this.lowHealthThreshold;
        List<TriggerEvent> events = new ArrayList<>(4);

        // The else keeps a death sample from also emitting LOW_HEALTH. Health falling from 20
        // straight to 0 yields DEATH only.
        if (dead && !this.wasDead) {
            events.add(this.event(TriggerEvent.Type.DEATH, sample));
        } else if (lowHealth && !this.wasLowHealth) {
            events.add(this.event(TriggerEvent.Type.LOW_HEALTH, sample));
        }

        if (sample.fallFlying() && !this.wasFallFlying) {
            events.add(this.event(TriggerEvent.Type.ELYTRA, sample));
        }

        if (sample.onFire() && !this.wasOnFire) {
            events.add(this.event(TriggerEvent.Type.FIRE, sample));
        }

        if (sample.inCombat() && !this.wasInCombat) {
            events.add(this.event(TriggerEvent.Type.COMBAT, sample));
        }

        // Edge state is stored only after every check, so each check compares against the previous
        // sample and not the current one.
        this.wasDead = dead;
        this.wasLowHealth = lowHealth;
        this.wasFallFlying = sample.fallFlying();
        this.wasOnFire = sample.onFire();
        this.wasInCombat = sample.inCombat();

        return List.copyOf(events);
    }

    /** Clears health state plus rising-edge tracking for a new recording session. */
    public void reset() {
        this.wasLowHealth = false;
        this.wasDead = false;
        this.wasFallFlying = false;
        this.wasOnFire = false;
        this.wasInCombat = false;
    }

    private static TriggerEvent event(TriggerEvent.Type type, Sample sample) {
        return new TriggerEvent(
            type,
            sample.tick(),
            sample.wallClockEpochMs(),
            sample.actorUuid(),
            sample.actorName(),
            sample.actorEntityType()
        );
    }

    public record Sample(
        int tick,
        long wallClockEpochMs,
        @Nullable UUID actorUuid,
        @Nullable String actorName,
        @Nullable String actorEntityType,
        float health,
        boolean dead,
        boolean fallFlying,
        boolean onFire,
        boolean inCombat) {

        /**
         * This shorter form fixes fallFlying, onFire and inCombat to false, so ELYTRA, FIRE and
         * COMBAT never fire from such samples.
         */
        public Sample(
                int tick,
                long wallClockEpochMs,
                @Nullable UUID actorUuid,
                @Nullable String actorName,
                @Nullable String actorEntityType,
                float health,
                boolean dead) {
            this(
                tick,
                wallClockEpochMs,
                actorUuid,
                actorName,
                actorEntityType,
                health,
                dead,
                false,
                false,
                false
            );
        }

        /**
         * Health is not range-checked here. Negative and zero values are read as death by sample.
         */
        public Sample {
            if (tick < 0) {
                throw new IllegalArgumentException("sample tick must be non-negative");
            }

            if (wallClockEpochMs < 0L) {
                throw new IllegalArgumentException("sample wall clock must be non-negative");
            }
        }
    }
}
