/*
 * Builds an immutable snapshot of the master timeline for drawing: a video row and an audio row,
 * each with markers and bands, plus the current tick and an audio overview. fromScene reads
 * keyframe tracks and the export range from an EditorScene. It turns them into keyframe markers
 * and a single export band that both rows share, then appends any supplied warnings to the video
 * row. The compact constructor clamps ticks and replaces a null row or overview with an empty
 * default, so renderers never receive nulls for them. withCurrentTick rebuilds the record with a
 * new playhead without reading the scene again.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.keyframe.types.AudioKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

record TimelineMasterModel(
        int totalTicks,
        int currentTick,
        Row video,
        Row audio,
        ReplayAudioOverview audioOverview) {

    private static final String VIDEO_ROW_ID = "video";
    private static final String AUDIO_ROW_ID = "audio";
    private static final String VIDEO_LABEL_KEY = "flashreplay.timeline.master.video";
    private static final String AUDIO_LABEL_KEY = "flashreplay.timeline.master.audio";
    private static final String EXPORT_RANGE_ID = "export-range";
    private static final String EXPORT_RANGE_LABEL_KEY = "flashreplay.timeline.master.export_range";
    private static final String VIDEO_MARKER_PREFIX = "video-keyframe-";
    /**
     * A warning id is this prefix plus the clamped tick, so two warnings that clamp to the same
     * tick get the same id.
     */
    private static final String CHUNK_WARNING_PREFIX = "chunk-warning-";

    enum RowKind { VIDEO, AUDIO }
    enum MarkerKind { KEYFRAME, WARNING }
    enum BandKind { EXPORT, SELECTION, WARNING }

    /**
     * A point on a row; the id, kind and label key must be non-null, while the tick is not
     * range-checked here, so the builders below clamp it first.
     */
    record Marker(String id, int tick, MarkerKind kind, String labelKey) {
        Marker {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(labelKey, "labelKey");
        }
    }

    /**
     * Start and end are not checked here; exportBands only builds a band whose start is below its
     * end.
     */
    record Band(String id, int startTick, int endTick, BandKind kind, String labelKey) {
        Band {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(labelKey, "labelKey");
        }
    }

    /** An externally supplied warning to place on the video row. */
    record WarningMarker(int tick, String labelKey) {
        WarningMarker {
            Objects.requireNonNull(labelKey, "labelKey");
        }
    }

    /**
     * Null marker or band lists become empty lists, and List.copyOf stores unmodifiable copies,
     * which also reject null elements.
     */
    record Row(String id, String labelKey, RowKind kind, List<Marker> markers, List<Band> bands) {
        Row {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(labelKey, "labelKey");
            Objects.requireNonNull(kind, "kind");
            markers = markers == null ? List.of() : List.copyOf(markers);
            bands = bands == null ? List.of() : List.copyOf(bands);
        }
    }

    /**
     * totalTicks is clamped first because currentTick is clamped against it; for example,
     * totalTicks -5 becomes 0, and any currentTick then becomes 0.
     */
    TimelineMasterModel {
        totalTicks = Math.max(0, totalTicks);
        currentTick = clamp(currentTick, totalTicks);
        video = video == null ? emptyVideoRow() : video;
        audio = audio == null ? emptyAudioRow() : audio;
        audioOverview = audioOverview == null
                ? ReplayAudioOverview.noAudio("flashreplay.timeline.audio.no_recorded_audio")
                : audioOverview;
    }

    static TimelineMasterModel empty(int totalTicks, int currentTick) {
        return new TimelineMasterModel(
                totalTicks,
                currentTick,
                emptyVideoRow(),
                emptyAudioRow(),
                ReplayAudioOverview.noAudio("flashreplay.timeline.audio.no_recorded_audio"));
    }

    /**
     * Rows and overview are reused as they are, and the constructor clamps the new tick; for
     * example, 500 with 400 total ticks becomes 400.
     */
    TimelineMasterModel withCurrentTick(int tick) {
        return new TimelineMasterModel(totalTicks, tick, video, audio, audioOverview);
    }

    static TimelineMasterModel fromScene(
            EditorScene scene,
            int totalTicks,
            int currentTick,
            ReplayAudioOverview audioOverview) {
        return fromScene(scene, totalTicks, currentTick, audioOverview, List.of());
    }

    static TimelineMasterModel fromScene(
            EditorScene scene,
            int totalTicks,
            int currentTick,
            ReplayAudioOverview audioOverview,
            List<WarningMarker> videoWarnings) {
        int clampedTotalTicks = Math.max(0, totalTicks);
        List<Band> exportBands = exportBands(scene, clampedTotalTicks);
        List<Marker> videoMarkers = videoMarkers(scene, clampedTotalTicks);
        // Each warning is clamped into range and added after all keyframe markers, so keyframes
        // come first in the list.
        if (videoWarnings != null && !videoWarnings.isEmpty()) {
            var merged = new ArrayList<>(videoMarkers);
            for (WarningMarker warning : videoWarnings) {
                int tick = clamp(warning.tick(), clampedTotalTicks);
                merged.add(new Marker(CHUNK_WARNING_PREFIX + tick, tick, MarkerKind.WARNING, warning.labelKey()));
            }
            videoMarkers = List.copyOf(merged);
        }

        Row video = new Row(
                VIDEO_ROW_ID,
                VIDEO_LABEL_KEY,
                RowKind.VIDEO,
                videoMarkers,
                exportBands);
        // The audio row has no markers but reuses the same export band list as the video row.
        Row audio = new Row(
                AUDIO_ROW_ID,
                AUDIO_LABEL_KEY,
                RowKind.AUDIO,
                List.of(),
                exportBands);
        return new TimelineMasterModel(clampedTotalTicks, currentTick, video, audio, audioOverview);
    }

    private static Row emptyVideoRow() {
        return new Row(VIDEO_ROW_ID, VIDEO_LABEL_KEY, RowKind.VIDEO, List.of(), List.of());
    }

    private static Row emptyAudioRow() {
        return new Row(AUDIO_ROW_ID, AUDIO_LABEL_KEY, RowKind.AUDIO, List.of(), List.of());
    }

    private static List<Marker> videoMarkers(EditorScene scene, int totalTicks) {
        if (scene == null) return List.of();
        List<Marker> markers = new ArrayList<>();
        for (int trackIndex = 0; trackIndex < scene.keyframeTracks.size(); trackIndex++) {
            KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
            // Null tracks, null tick maps and tracks of the audio keyframe type are skipped, so
            // audio keyframes never show up as video markers.
            if (track == null || track.keyframesByTick == null || track.keyframeType == AudioKeyframeType.INSTANCE) {
                continue;
            }
            for (Map.Entry<Integer, ?> entry : track.keyframesByTick.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // A keyframe past the end is clamped to totalTicks. The id includes the track
                // index, so a keyframe at tick 50 on track 2 gets the id video-keyframe-2-50,
                // which stays distinct from the same tick on another track.
                int tick = clamp(entry.getKey(), totalTicks);
                markers.add(new Marker(
                        VIDEO_MARKER_PREFIX + trackIndex + "-" + tick,
                        tick,
                        MarkerKind.KEYFRAME,
                        VIDEO_LABEL_KEY));
            }
        }
        return List.copyOf(markers);
    }

    private static List<Band> exportBands(EditorScene scene, int totalTicks) {
        // An equal start and end means no range. min and max put the bounds in order, so an
        // inverted range still works: start 300 and end 100 with 200 total ticks give a band from
        // 100 to 200.
        if (scene == null || scene.exportStartTicks == scene.exportEndTicks) {
            return List.of();
        }
        int startTick = clamp(Math.min(scene.exportStartTicks, scene.exportEndTicks), totalTicks);
        int endTick = clamp(Math.max(scene.exportStartTicks, scene.exportEndTicks), totalTicks);
        // If both bounds lie beyond the end, both clamp to totalTicks, and no band is made.
        if (startTick >= endTick) {
            return List.of();
        }
        return List.of(new Band(
                EXPORT_RANGE_ID,
                startTick,
                endTick,
                BandKind.EXPORT,
                EXPORT_RANGE_LABEL_KEY));
    }

    /**
     * Clamps to [0, maxInclusive], and a negative maximum counts as 0.
     */
    private static int clamp(int value, int maxInclusive) {
        return Math.max(0, Math.min(Math.max(0, maxInclusive), value));
    }
}
