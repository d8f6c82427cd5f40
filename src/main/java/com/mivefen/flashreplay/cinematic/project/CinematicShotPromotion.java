package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.record.ReplayMarker;

import java.util.Optional;

/**
 * Turns a replay marker or a saved capture clip into the source range and name of a new shot.
 * Ranges that would give an empty shot yield nothing.
 */
public final class CinematicShotPromotion {
    private CinematicShotPromotion() {
    }

    public record PromotionRange(String name, int startTick, int endTick) {
    }

    /**
     * A marker with a range gives that range. Otherwise the shot runs from the marker tick less
     * its pre-roll to the tick plus its post-roll, or plus defaultDurationTicks without one. The
     * name is the marker's description, or "Marker" and its tick.
     */
    public static Optional<PromotionRange> fromMarker(ReplayMarker marker, int markerTick, int defaultDurationTicks) {
        if (marker == null) {
            return Optional.empty();
        }
        String description = marker.description();
        String name = description == null || description.isBlank() ? "Marker " + markerTick : description.strip();
        int startTick;
        int endTick;
        ReplayMarker.MarkerRange range = marker.range();
        if (range != null) {
            startTick = range.startTick();
            endTick = range.endTick();
        } else {
            Integer preRoll = marker.preRollTicks();
            Integer postRoll = marker.postRollTicks();
            startTick = Math.max(0, markerTick - (preRoll == null ? 0 : Math.max(0, preRoll)));
            endTick = markerTick + (postRoll == null ? defaultDurationTicks : Math.max(0, postRoll));
        }
        if (startTick < 0 || endTick <= startTick) {
            return Optional.empty();
        }
        return Optional.of(new PromotionRange(name, startTick, endTick));
    }

    /**
     * The clip's actual range, under the clip's name.
     */
    public static Optional<PromotionRange> fromClip(CaptureClipRecord clip) {
        if (clip == null || clip.actualEndTick() <= clip.actualStartTick()) {
            return Optional.empty();
        }
        return Optional.of(new PromotionRange(clip.name(), clip.actualStartTick(), clip.actualEndTick()));
    }
}
