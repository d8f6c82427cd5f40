/*
 * Converts one observed game-state sample per call into trigger events, reporting each boolean
 * condition once when it turns on. The private string-keyed tracker holds the previous value of
 * every condition, while two fields remember the last known dimension. Events are appended in a
 * fixed order, so a caller iterating the list sees, for example, DARKNESS before SPRINTING from
 * the same sample. A null sample and reset() both clear all remembered state, so conditions
 * already true on the next sample fire again.
 */
package com.mivefen.flashreplay.capture.trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Pure edge-detection engine that turns per-sample observed game state into
 * {@link TriggerEvent}s. Each trigger fires on its rising edge (not false ->
 * true) so a sustained state like darkness does not re-fire every sample, and
 * {@link #reset()} clears edge, dimension, and duration state at recording-session
 * boundaries.
 */
public final class RecordingAutomationDetector {
    private final RecordingAutomationStateTracker tracker = new RecordingAutomationStateTracker();

    @Nullable
    private String lastDimension;

    /**
     * Separates "no dimension seen yet" from a stored null, so the first non-null dimension after
     * a reset only primes lastDimension and fires nothing.
     */
    private boolean dimensionSeen;

    /**
     * Records one observed sample and returns any trigger events newly true since
     * the prior sample. Empty when the player is absent or no state changed.
     */
    public List<TriggerEvent> sample(@Nullable Sample sample) {
        // A missing sample counts as the player being absent; state is cleared so nothing carries
        // over to the player's return.
        if (sample == null) {
            this.reset();
            return List.of();
        }

        List<TriggerEvent> events = new ArrayList<>();

        if (this.tracker.risingEdge("darkness", sample.inDarkness())) {
            events.add(this.event(TriggerEvent.Type.DARKNESS, sample));
        }

        if (this.tracker.risingEdge("wither", sample.withering())) {
            events.add(this.event(TriggerEvent.Type.WITHER, sample));
        }

        if (this.tracker.risingEdge("freezing", sample.freezing())) {
            events.add(this.event(TriggerEvent.Type.FREEZING, sample));
        }

        if (this.tracker.risingEdge("highFall", sample.highFall())) {
            events.add(this.event(TriggerEvent.Type.HIGH_FALL, sample));
        }

        if (this.tracker.risingEdge("submerged", sample.submerged())) {
            events.add(this.event(TriggerEvent.Type.SUBMERGED, sample));
        }

        if (this.tracker.risingEdge("riding", sample.riding())) {
            events.add(this.event(TriggerEvent.Type.RIDING, sample));
        }

        if (this.tracker.risingEdge("sneaking", sample.sneaking())) {
            events.add(this.event(TriggerEvent.Type.SNEAKING, sample));
        }

        if (this.tracker.risingEdge("sprinting", sample.sprinting())) {
            events.add(this.event(TriggerEvent.Type.SPRINTING, sample));
        }

        // A null dimension leaves the remembered one untouched: with "a", then null, then "b", the
        // change fires on "b" because "a" is still stored.
        if (sample.dimension() != null) {
            if (this.dimensionSeen && !Objects.equals(this.lastDimension, sample.dimension())) {
                events.add(this.event(TriggerEvent.Type.DIMENSION_CHANGE, sample));
            }

            this.lastDimension = sample.dimension();
            this.dimensionSeen = true;
        }

        // Inventory is handled by hand rather than through risingEdge because both the opening and
        // the closing edge produce an event; the prior value must be read before set() stores the
        // new one.
        boolean inventoryOpen = sample.inventoryOpen();
        boolean inventoryWasOpen = this.tracker.last("inventory");

        if (inventoryOpen && !inventoryWasOpen) {
            events.add(this.event(TriggerEvent.Type.INVENTORY_OPEN, sample));
        }

        if (!inventoryOpen && inventoryWasOpen) {
            events.add(this.event(TriggerEvent.Type.INVENTORY_CLOSE, sample));
        }

        this.tracker.set("inventory", inventoryOpen);

        if (this.tracker.risingEdge("pauseMenu", sample.pauseMenu())) {
            events.add(this.event(TriggerEvent.Type.PAUSE_MENU, sample));
        }

        // A cap of 0 disables the limit. With a cap of 600, duration 599 gives false and 600 gives
        // true, so MAX_DURATION fires once on reaching the cap rather than on every later tick.
        boolean overCap = sample.maxDurationTicks() > 0
            && sample.recordingDurationTicks() >= sample.maxDurationTicks();

        if (this.tracker.risingEdge("maxDuration", overCap)) {
            events.add(this.event(TriggerEvent.Type.MAX_DURATION, sample));
        }

        return List.copyOf(events);
    }

    /** Clears all edge, dimension, and duration state for a new recording session. */
    public void reset() {
        this.tracker.reset();
        this.lastDimension = null;
        this.dimensionSeen = false;
    }

    /**
     * Only identity and timing fields are copied into the event; the condition flags are not
     * carried, since the event type alone says which one fired.
     */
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
        boolean inDarkness,
        boolean withering,
        boolean freezing,
        boolean highFall,
        boolean submerged,
        boolean riding,
        boolean sneaking,
        boolean sprinting,
        @Nullable String dimension,
        boolean inventoryOpen,
        boolean pauseMenu,
        int recordingDurationTicks,
        int maxDurationTicks) {

        /**
         * Rejects negative tick, clock and duration values with IllegalArgumentException; the
         * actor fields and dimension may be null.
         */
        public Sample {
            if (tick < 0) {
                throw new IllegalArgumentException("sample tick must be non-negative");
            }

            if (wallClockEpochMs < 0L) {
                throw new IllegalArgumentException("sample wall clock must be non-negative");
            }

            if (recordingDurationTicks < 0 || maxDurationTicks < 0) {
                throw new IllegalArgumentException("durations must be non-negative");
            }
        }
    }
}
