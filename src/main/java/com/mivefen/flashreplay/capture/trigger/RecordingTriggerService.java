/*
 * Matches each trigger event against every rule and turns each match into a TriggerAction, keeping
 * only those the limiter accepts at the event's wall-clock time. Accepted requests stay counted by
 * the limiter until complete releases them, and reset clears it.
 */
package com.mivefen.flashreplay.capture.trigger;

import com.mivefen.flashreplay.capture.export.CaptureClipRequestLimiter;
import com.mivefen.flashreplay.record.ReplayMarker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class RecordingTriggerService {
    private final List<TriggerRule> rules;
    private final CaptureClipRequestLimiter limiter;

    public RecordingTriggerService(
        List<TriggerRule> rules,
        int maxPendingRequests,
        Duration duplicateCooldown
    ) {
        this.rules = rules == null ? List.of() : List.copyOf(rules);
        this.limiter = new CaptureClipRequestLimiter(maxPendingRequests, duplicateCooldown);
    }

    public List<TriggerAction> handle(TriggerEvent event) {
        if (event == null) {
            return List.of();
        }

        List<TriggerAction> actions = new ArrayList<>();
        // Several rules can match one event; each match asks the limiter separately, so some may
        // be kept and others dropped.
        for (TriggerRule rule : this.rules) {
            if (!rule.matches(event)) {
                continue;
            }
            TriggerAction action = actionFor(rule, event);
            CaptureClipRequestLimiter.Decision decision = this.limiter.tryAcquire(action.request(), event.wallClockEpochMs());
            if (decision == CaptureClipRequestLimiter.Decision.ACCEPTED) {
                actions.add(action);
            }
        }
        // Returns an unmodifiable list, empty when no rule matched or the limiter accepted none.
        return List.copyOf(actions);
    }

    public void complete(TriggerAction action) {
        if (action != null) {
            this.limiter.release(action.request());
        }
    }

    public void reset() {
        this.limiter.reset();
    }

    private static TriggerAction actionFor(TriggerRule rule, TriggerEvent event) {
        // Without an actor UUID no actor reference is attached, even if a name or entity type is
        // set.
        List<ReplayMarker.MarkerActorRef> actors = event.actorUuid() == null
            ? List.of()
            : List.of(new ReplayMarker.MarkerActorRef(
                event.actorUuid(),
                event.actorName(),
                event.actorEntityType()
            ));
        // Every action built here is marked with the TRIGGER source and carries the rule's id,
        // marker type and tags.
        return new TriggerAction(
            rule.clipType(),
            rule.durationSeconds(),
            event.tick(),
            event.wallClockEpochMs(),
            rule.id(),
            rule.markerType(),
            ReplayMarker.MarkerSource.TRIGGER,
            actors,
            rule.tags()
        );
    }
}
