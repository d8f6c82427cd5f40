/*
 * Models the kinds of vertical rows in the timeline layout as a sealed set of records, each with a
 * top position and a height. Track and curve-lane rows also carry a track index and an optional
 * owning actor.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

sealed interface TimelineRow permits TimelineRow.ActorHeaderRow, TimelineRow.TrackRow, TimelineRow.CurveLaneRow, TimelineRow.AudioOverviewRow {
    float yTop();
    float height();
    /**
     * The center is the top plus half the height; for example, yTop 40 with height 20 gives 50.
     */
    default float yCenter() { return yTop() + height() * 0.5f; }

    record ActorHeaderRow(UUID actorId, float yTop, float height) implements TimelineRow {}

    record TrackRow(int trackIndex, @Nullable UUID ownerActorId, float yTop, float height) implements TimelineRow {
        @Nullable
        public UUID ownerActorId() {
            return ownerActorId;
        }
    }

    record CurveLaneRow(int trackIndex, @Nullable UUID ownerActorId, String laneId, String labelKey, int color,
                        float yTop, float height) implements TimelineRow {
        @Nullable
        public UUID ownerActorId() {
            return ownerActorId;
        }
    }

    record AudioOverviewRow(float yTop, float height) implements TimelineRow {}
}
