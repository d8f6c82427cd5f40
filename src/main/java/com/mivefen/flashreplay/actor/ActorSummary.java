/*
 * Builds a display snapshot of an actor: its name, entity type, mode flags and a list of
 * configuration warnings, each carrying a translation key for the UI. of() derives the warnings
 * from three independent checks against the actor's fields.
 */
package com.mivefen.flashreplay.actor;

import java.util.ArrayList;
import java.util.List;

/**
 * Human-readable view of one actor, including configuration warnings.
 */
public record ActorSummary(
        String displayName,
        String entityType,
        boolean overrideMode,
        boolean visible,
        boolean enabled,
        List<Warning> warnings) {

    /** Structured warning with its translation key. */
    public enum Warning {
        OVERRIDE_UNRESOLVED("flashreplay.actor.summary.warn.override_unresolved"),
        INVALID_LIFECYCLE_RANGE("flashreplay.actor.summary.warn.invalid_range"),
        NO_OWNED_TRACKS("flashreplay.actor.summary.warn.no_tracks");

        private final String langKey;

        Warning(String langKey) {
            this.langKey = langKey;
        }

        public String langKey() {
            return langKey;
        }
    }

    public static ActorSummary of(Actor actor) {
        List<Warning> warnings = new ArrayList<>();
        // An override with no uuid and no usable id can never resolve to an entity.
        if (actor.isRecordedOverride() && actor.recordedEntityUuid == null
                && (actor.recordedEntityId == null || actor.recordedEntityId == 0)) {
            warnings.add(Warning.OVERRIDE_UNRESOLVED);
        }
        // The spawn/despawn range is checked for every actor, the override range only for
        // overrides; either failing adds a single INVALID_LIFECYCLE_RANGE.
        boolean badInserted = invalidRange(actor.spawnTick, actor.despawnTick);
        boolean badOverride = actor.isRecordedOverride()
                && invalidRange(actor.overrideStartTick, actor.overrideEndTick);
        if (badInserted || badOverride) {
            warnings.add(Warning.INVALID_LIFECYCLE_RANGE);
        }
        // A null track group and a group with all five slots unassigned both warn.
        if (actor.tracks == null || allTracksMissing(actor.tracks)) {
            warnings.add(Warning.NO_OWNED_TRACKS);
        }
        // A null name or type becomes an empty string, and the warning list is made unmodifiable.
        return new ActorSummary(nullToEmpty(actor.displayName), nullToEmpty(actor.entityTypeId),
                actor.isRecordedOverride(), actor.visible, actor.enabled, List.copyOf(warnings));
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * Negative bounds are open, so only two set bounds in reverse order fail: start 40, end 20 is
     * invalid; start 40, end -1 is valid.
     */
    private static boolean invalidRange(int start, int end) {
        return start >= 0 && end >= 0 && start > end;
    }

    private static boolean allTracksMissing(ActorTrackGroup tracks) {
        return tracks.motionTrackIndex < 0
                && tracks.actionTrackIndex < 0
                && tracks.equipmentTrackIndex < 0
                && tracks.poseTrackIndex < 0
                && tracks.animationTrackIndex() < 0;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
