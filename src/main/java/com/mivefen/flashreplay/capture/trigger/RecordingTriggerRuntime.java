/*
 * Turns local player samples into clip actions and event markers: the detector reports trigger
 * events, each accepted event is passed to a rule-driven service for clip actions, and accepted
 * death events become marker actions. The service is built from five fixed rules that share one
 * clip length, and it is rebuilt whenever that length changes. Actions returned by sample are
 * meant to come back through complete so the service can release them, and reset clears both
 * detector and service state.
 */
package com.mivefen.flashreplay.capture.trigger;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.capture.marker.ReplayEventMarkerRequest;
import com.mivefen.flashreplay.record.ReplayMarker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RecordingTriggerRuntime {
    /**
     * Clip length used by every default rule until setTriggeredClipSeconds changes it.
     */
    public static final int DEFAULT_TRIGGERED_CLIP_SECONDS = 30;

    private final LocalPlayerTriggerDetector detector;
    private int currentClipSeconds;
    /**
     * Not final because it is replaced whenever the clip length changes, so complete and reset
     * always act on the service currently in place.
     */
    private RecordingTriggerService service;

    public RecordingTriggerRuntime(float lowHealthThreshold) {
        this.detector = new LocalPlayerTriggerDetector(lowHealthThreshold);
        this.currentClipSeconds = DEFAULT_TRIGGERED_CLIP_SECONDS;
        this.service = buildService(this.currentClipSeconds);
    }

    public void setLowHealthThreshold(float lowHealthThreshold) {
        this.detector.setLowHealthThreshold(lowHealthThreshold);
    }

    public void setTriggeredClipSeconds(int seconds) {
        if (seconds <= 0) {
            throw new IllegalArgumentException("triggered clip seconds must be positive");
        }
        // An unchanged length keeps the existing service; a rebuild brings a new limiter, so
        // pending and cooldown state from before the change is not carried over.
        if (seconds != this.currentClipSeconds) {
            this.currentClipSeconds = seconds;
            this.service = buildService(seconds);
        }
    }

    /**
     * Clip-only form: markers are switched off through MarkerEnabled.NONE and only the clip
     * actions are returned.
     */
    public List<TriggerAction> sample(LocalPlayerTriggerDetector.Sample sample, Enabled enabled) {
        return sample(sample, enabled, MarkerEnabled.NONE).clipActions();
    }

    public Result sample(
        LocalPlayerTriggerDetector.Sample sample,
        Enabled enabled,
        MarkerEnabled markerEnabled
    ) {
        boolean clipsEnabled = enabled != null && enabled.anyEnabled();
        boolean markersEnabled = markerEnabled != null && markerEnabled.anyEnabled();
        // With nothing enabled, both detector and service are reset on every call and the detector
        // is not sampled at all.
        if (!clipsEnabled && !markersEnabled) {
            this.reset();
            return Result.EMPTY;
        }

        List<TriggerAction> actions = new ArrayList<>();
        List<MarkerAction> markerActions = new ArrayList<>();
        // One event can yield both kinds: a DEATH event with deathHighlight and death markers on
        // adds whatever clip actions the service accepts plus one marker action.
        for (TriggerEvent event : this.detector.sample(sample)) {
            if (clipsEnabled && enabled.accepts(event.type())) {
                actions.addAll(this.service.handle(event));
            }
            if (markersEnabled && markerEnabled.accepts(event.type())) {
                markerActions.add(markerActionFor(event));
            }
        }
        return new Result(actions, markerActions);
    }

    public void complete(TriggerAction action) {
        this.service.complete(action);
    }

    public void reset() {
        this.detector.reset();
        this.service.reset();
    }

    private static RecordingTriggerService buildService(int durationSeconds) {
        // Each rebuild passes 3 as maxPendingRequests and a 10-second duplicateCooldown to the
        // service's limiter.
        return new RecordingTriggerService(defaultRules(durationSeconds), 3, java.time.Duration.ofSeconds(10));
    }

    /**
     * One rule for each clip-enabled event type; low health and fire use SAVE_LAST, the other
     * three use HIGHLIGHT, and all share durationSeconds.
     */
    private static List<TriggerRule> defaultRules(int durationSeconds) {
        return List.of(
            new TriggerRule(
                "low-health-v1",
                TriggerEvent.Type.LOW_HEALTH,
                CaptureClipRecord.ClipType.SAVE_LAST,
                ReplayMarker.MarkerType.LOW_HEALTH,
                durationSeconds,
                Set.of("trigger", "low-health")
            ),
            new TriggerRule(
                "death-highlight-v1",
                TriggerEvent.Type.DEATH,
                CaptureClipRecord.ClipType.HIGHLIGHT,
                ReplayMarker.MarkerType.DEATH,
                durationSeconds,
                Set.of("trigger", "death")
            ),
            new TriggerRule(
                "combat-highlight-v1",
                TriggerEvent.Type.COMBAT,
                CaptureClipRecord.ClipType.HIGHLIGHT,
                ReplayMarker.MarkerType.COMBAT,
                durationSeconds,
                Set.of("trigger", "combat")
            ),
            new TriggerRule(
                "elytra-highlight-v1",
                TriggerEvent.Type.ELYTRA,
                CaptureClipRecord.ClipType.HIGHLIGHT,
                ReplayMarker.MarkerType.ELYTRA,
                durationSeconds,
                Set.of("trigger", "elytra")
            ),
            new TriggerRule(
                "fire-save-last-v1",
                TriggerEvent.Type.FIRE,
                CaptureClipRecord.ClipType.SAVE_LAST,
                ReplayMarker.MarkerType.FIRE,
                durationSeconds,
                Set.of("trigger", "fire")
            )
        );
    }

    /**
     * Always builds a death marker request at the event tick; only DEATH events reach here because
     * MarkerEnabled accepts no other type.
     */
    private static MarkerAction markerActionFor(TriggerEvent event) {
        return new MarkerAction(
            new ReplayEventMarkerRequest(
                "death-marker-v1",
                ReplayEventMarkerRequest.MarkerKind.DEATH,
                "Death",
                event.tick()
            ),
            event.wallClockEpochMs()
        );
    }

    public record Result(List<TriggerAction> clipActions, List<MarkerAction> markerActions) {
        public static final Result EMPTY = new Result(List.of(), List.of());

        /**
         * Null lists become empty and given lists pass through List.copyOf, so later changes to
         * the caller's lists do not show in the Result.
         */
        public Result {
            clipActions = clipActions == null ? List.of() : List.copyOf(clipActions);
            markerActions = markerActions == null ? List.of() : List.copyOf(markerActions);
        }
    }

    public record Enabled(
        boolean lowHealthSaveLast,
        boolean deathHighlight,
        boolean combat,
        boolean elytra,
        boolean fire
    ) {
        /**
         * Two-flag form for low health and death only; combat, elytra and fire stay off.
         */
        public Enabled(boolean lowHealthSaveLast, boolean deathHighlight) {
            this(lowHealthSaveLast, deathHighlight, false, false, false);
        }

        boolean anyEnabled() {
            return lowHealthSaveLast || deathHighlight || combat || elytra || fire;
        }

        /**
         * Types with no flag here, such as DARKNESS or PAUSE_MENU, are never accepted.
         */
        boolean accepts(TriggerEvent.Type eventType) {
            return switch (eventType) {
                case LOW_HEALTH -> lowHealthSaveLast;
                case DEATH -> deathHighlight;
                case COMBAT -> combat;
                case ELYTRA -> elytra;
                case FIRE -> fire;
                default -> false;
            };
        }
    }

    /**
     * Only death markers exist, so anyEnabled and the death flag are the same value.
     */
    public record MarkerEnabled(boolean death) {
        public static final MarkerEnabled NONE = new MarkerEnabled(false);

        boolean anyEnabled() {
            return death;
        }

        boolean accepts(TriggerEvent.Type eventType) {
            return switch (eventType) {
                case DEATH -> death;
                default -> false;
            };
        }
    }

    public record MarkerAction(
        ReplayEventMarkerRequest request,
        long wallClockEpochMs
    ) {
        /**
         * Rejects a missing request or a negative wall-clock time before an action can exist.
         */
        public MarkerAction {
            if (request == null) {
                throw new IllegalArgumentException("marker request must not be null");
            }
            if (wallClockEpochMs < 0L) {
                throw new IllegalArgumentException("marker wall clock must be non-negative");
            }
        }
    }
}
