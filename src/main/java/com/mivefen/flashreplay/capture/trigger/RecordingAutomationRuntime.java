package com.mivefen.flashreplay.capture.trigger;

import java.util.List;

/**
 * Per-session automation state for live capture: runs the detector-backed planner each
 * tick and tracks the manual lock; {@link #reset()} clears the lock, detector edge
 * state and cooldowns. Owns one planner instance whose per-rule cooldowns persist
 * across ticks.
 */
public final class RecordingAutomationRuntime {
    private final RecordingAutomationDetector detector = new RecordingAutomationDetector();

    private RecordingAutomationPlanner planner;

    /**
     * Stays null until setProfile. Rules given to the constructor belong to no profile, so the
     * first non-null setProfile always rebuilds.
     */
    private RecordingAutomationProfile profile;

    private boolean locked;

    public RecordingAutomationRuntime(List<RecordingAutomationRule> rules) {
        this.planner = new RecordingAutomationPlanner(rules);
    }

    /**
     * Switches to a named profile's rule set. The planner is rebuilt with fresh
     * cooldowns; selecting the current profile again is a no-op.
     */
    public void setProfile(RecordingAutomationProfile profile) {
        // Null is ignored. Rebuilding discards cooldowns but keeps detector edge state and the
        // lock.
        if (profile != null && profile != this.profile) {
            this.profile = profile;
            this.planner = new RecordingAutomationPlanner(profile.rules());
        }
    }

    public RecordingAutomationProfile profile() {
        return this.profile;
    }

    public static RecordingAutomationRuntime withDefaultRules() {
        return new RecordingAutomationRuntime(defaultRules());
    }

    /**
     * Only max-duration is enabled; the other rules ship disabled.
     */
    public static List<RecordingAutomationRule> defaultRules() {
        return List.of(
            new RecordingAutomationRule(
                "max-duration-finish-v1",
                TriggerEvent.Type.MAX_DURATION,
                RecordingAutomationActionKind.FINISH_IF_RECORDING,
                0,
                30,
                true
            ),
            new RecordingAutomationRule(
                "dimension-change-marker-v1",
                TriggerEvent.Type.DIMENSION_CHANGE,
                RecordingAutomationActionKind.ADD_MARKER,
                20,
                30,
                false
            ),
            new RecordingAutomationRule(
                "high-fall-highlight-v1",
                TriggerEvent.Type.HIGH_FALL,
                RecordingAutomationActionKind.HIGHLIGHT,
                60,
                30,
                false
            ),
            new RecordingAutomationRule(
                "wither-save-last-v1",
                TriggerEvent.Type.WITHER,
                RecordingAutomationActionKind.SAVE_LAST,
                100,
                30,
                false
            ),
            new RecordingAutomationRule(
                "inventory-open-marker-v1",
                TriggerEvent.Type.INVENTORY_OPEN,
                RecordingAutomationActionKind.ADD_MARKER,
                40,
                30,
                false
            )
        );
    }

    public List<RecordingAutomationRule> rules() {
        return this.planner.rules();
    }

    public boolean locked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Advances one tick. {@code state} is the recorder's state as observed at
     * the top of the tick, before any returned action is applied, so simultaneous
     * rising edges plan from the same gate state.
     */
    public List<RecordingAutomationPlanner.ResolvedAction> tick(
        RecordingAutomationDetector.Sample sample,
        RecordingAutomationPlanner.RecorderState state,
        int currentTick,
        boolean playbackActive
    ) {
        // The lock lives only while recording. It is dropped before planning whenever the recorder
        // is idle.
        if (state == RecordingAutomationPlanner.RecorderState.IDLE) {
            this.locked = false;
        }

        // The detector runs even during playback, so a state that begins and is held through
        // playback does not fire once playback ends.
        List<TriggerEvent> events = this.detector.sample(sample);
        List<RecordingAutomationPlanner.ResolvedAction> actions =
            this.planner.plan(events, state, this.locked, currentTick, playbackActive);

        // The lock is set after planning and so applies from the next tick's plan.
        for (RecordingAutomationPlanner.ResolvedAction action : actions) {
            if (action.action() == RecordingAutomationActionKind.START_THEN_LOCK) {
                this.locked = true;
            }
        }

        return actions;
    }

    /**
     * Keeps the current profile and rule set.
     */
    public void reset() {
        this.detector.reset();
        this.planner.reset();
        this.locked = false;
    }
}
