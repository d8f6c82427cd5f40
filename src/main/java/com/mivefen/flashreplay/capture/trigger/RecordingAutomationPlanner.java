package com.mivefen.flashreplay.capture.trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Pure policy core for recording automation. Maps {@link TriggerEvent}s and the
 * recorder's live {@link RecorderState} to {@link ResolvedAction}s, honouring a
 * manual lock and a per-rule cooldown so a sustained condition does not
 * hammer the recorder. No Minecraft, audio, disk, or clock state.
 */
public final class RecordingAutomationPlanner {
    public enum RecorderState {
        IDLE,
        RECORDING
    }

    public record ResolvedAction(
        String ruleId,
        TriggerEvent.Type eventType,
        RecordingAutomationActionKind action,
        int eventTick,
        int clipSeconds,
        long wallClockEpochMs,
        @Nullable UUID actorUuid,
        @Nullable String actorName,
        @Nullable String actorEntityType) {
    }

    private final List<RecordingAutomationRule> rules;

    /**
     * Keyed by rule id, so rules sharing an id share one cooldown.
     */
    private final Map<String, Integer> lastFireTick = new HashMap<>();

    public RecordingAutomationPlanner(List<RecordingAutomationRule> rules) {
        this.rules = List.copyOf(rules);
    }

    public List<RecordingAutomationRule> rules() {
        return this.rules;
    }

    /**
     * Plans actions for {@code events} at {@code currentTick}. {@code state} and
     * {@code locked} describe the recorder as it is when the events began, so two
     * simultaneous rising edges plan from the same pre-apply state. While
     * {@code playbackActive} nothing is planned.
     */
    public List<ResolvedAction> plan(
        List<TriggerEvent> events,
        RecorderState state,
        boolean locked,
        int currentTick,
        boolean playbackActive
    ) {
        // Nothing planned here also means no cooldown is started.
        if (playbackActive || events == null || events.isEmpty()) {
            return List.of();
        }

        List<ResolvedAction> resolved = new ArrayList<>();

        // Output order is event order first, then rule order within each event.
        for (TriggerEvent event : events) {
            for (RecordingAutomationRule rule : this.rules) {
                if (!rule.enabled() || rule.eventType() != event.type()) {
                    continue;
                }

                // The cooldown is checked before the gate, but it is recorded only when the gate
                // passes. A rule blocked by recorder state does not start its cooldown.
                if (!this.cooldownElapsed(rule, currentTick)) {
                    continue;
                }

                if (!gate(rule.action(), state, locked)) {
                    continue;
                }

                // The cooldown is measured from currentTick, not from the event's own tick.
                this.lastFireTick.put(rule.id(), currentTick);
                resolved.add(new ResolvedAction(
                    rule.id(),
                    event.type(),
                    rule.action(),
                    event.tick(),
                    rule.clipSeconds(),
                    event.wallClockEpochMs(),
                    event.actorUuid(),
                    event.actorName(),
                    event.actorEntityType()
                ));
            }
        }

        return List.copyOf(resolved);
    }

    private boolean cooldownElapsed(RecordingAutomationRule rule, int currentTick) {
        Integer last = this.lastFireTick.get(rule.id());

        // With a cooldown of 100 and a last fire at tick 200, the next fire is allowed from tick
        // 300. A cooldown of 0 always passes.
        return last == null || currentTick - last >= rule.cooldownTicks();
    }

    /**
     * The lock blocks only FINISH_IF_RECORDING. Start actions need IDLE, and the remaining kinds
     * need RECORDING.
     */
    private static boolean gate(RecordingAutomationActionKind action, RecorderState state, boolean locked) {
        return switch (action) {
            case START_IF_IDLE, START_THEN_LOCK -> state == RecorderState.IDLE;
            case FINISH_IF_RECORDING -> state == RecorderState.RECORDING && !locked;
            case SAVE_LAST, HIGHLIGHT, ADD_MARKER -> state == RecorderState.RECORDING;
        };
    }

    /**
     * Clears cooldowns only; the rule list is kept.
     */
    public void reset() {
        this.lastFireTick.clear();
    }
}
