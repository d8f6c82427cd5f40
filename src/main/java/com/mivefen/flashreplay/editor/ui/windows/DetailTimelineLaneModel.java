/*
 * Turns an editor scene's keyframe tracks and export range into immutable lists of lanes, each
 * holding point markers and tick-range bands. Every tick, for keyframes and export bounds alike,
 * is clamped into 0..totalTicks, and a negative total counts as zero. fromOverview always yields
 * two lanes, video then audio, which share the same export bands. fromScene yields one combined
 * audio lane first when any audio keyframes exist, then one lane per other track that has markers,
 * then the export lane. Null or empty tracks and map entries with a null key or value produce
 * nothing.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.keyframe.types.AudioKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Framework-neutral lane data for the detailed timeline panel.
 *
 * <p>This model intentionally contains no ImGui state or drawing behavior.</p>
 */
final class DetailTimelineLaneModel {

    /**
     * Marker ids are a prefix plus the track's list index, a dash and the clamped tick: track 2 at
     * tick 40 gives "keyframe-2-40". Two keys clamped to the same tick share an id; with
     * totalTicks 100, keys 120 and 150 on track 0 both give "keyframe-0-100".
     */
    private static final String EXPORT_LANE_ID = "export";
    private static final String EXPORT_LANE_LABEL = "flashreplay.timeline.detail_lane.export";
    private static final String EXPORT_BAND_ID = "export-range";
    private static final String EXPORT_BAND_LABEL = "flashreplay.timeline.detail_lane.export_range";
    private static final String VIDEO_LANE_ID = "video";
    private static final String VIDEO_LANE_LABEL = "flashreplay.timeline.detail_lane.video";
    private static final String VIDEO_MARKER_ID_PREFIX = "video-keyframe-";
    private static final String AUDIO_LANE_ID = "audio";
    private static final String AUDIO_LANE_LABEL = "flashreplay.timeline.detail_lane.audio";
    private static final String AUDIO_MARKER_ID_PREFIX = "audio-keyframe-";
    private static final String KEYFRAME_FALLBACK_LABEL = "flashreplay.timeline.detail_lane.keyframes";
    private static final String KEYFRAME_TRACK_ID_PREFIX = "keyframe-track-";
    private static final String KEYFRAME_MARKER_ID_PREFIX = "keyframe-";

    enum LaneKind {
        VIDEO,
        CAMERA,
        ACTOR,
        EVENT,
        AUDIO,
        CHUNK,
        EXPORT,
        KEYFRAME,
        WARNING
    }

    record Marker(String id, int tick, LaneKind kind, String label) {
    }

    /**
     * Bands built here always satisfy 0 <= startTick < endTick <= the clamped total.
     */
    record Band(String id, int startTick, int endTick, LaneKind kind, String label) {
    }

    record Lane(String id, String label, LaneKind kind, List<Marker> markers, List<Band> bands) {
    }

    private DetailTimelineLaneModel() {
    }

    static List<Lane> empty() {
        return List.of();
    }

    /**
     * A negative bound returns no lanes before any clamping. Otherwise, with totalTicks 100, start
     * 80 and end 150 give a band from 80 to 100. Start 120 and end 150 both clamp to 100, so the
     * range is empty and no lane is returned.
     */
    static List<Lane> fromExportRange(int totalTicks, int exportStartTicks, int exportEndTicks) {
        if (exportStartTicks < 0 || exportEndTicks < 0) {
            return empty();
        }

        int clampedTotalTicks = Math.max(0, totalTicks);
        int startTick = clamp(exportStartTicks, clampedTotalTicks);
        int endTick = clamp(exportEndTicks, clampedTotalTicks);
        if (startTick >= endTick) {
            return empty();
        }

        Band band = new Band(EXPORT_BAND_ID, startTick, endTick, LaneKind.EXPORT, EXPORT_BAND_LABEL);
        Lane lane = new Lane(EXPORT_LANE_ID, EXPORT_LANE_LABEL, LaneKind.EXPORT, List.of(), List.of(band));
        return List.of(lane);
    }

    static List<Lane> fromOverview(EditorScene scene, int totalTicks) {
        int clampedTotalTicks = Math.max(0, totalTicks);
        List<Marker> videoMarkers = new ArrayList<>();
        List<Marker> audioMarkers = new ArrayList<>();
        if (scene != null) {
            for (int trackIndex = 0; trackIndex < scene.keyframeTracks.size(); trackIndex++) {
                KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
                if (track == null || track.keyframesByTick == null || track.keyframesByTick.isEmpty()) {
                    continue;
                }
                // This is a reference comparison, so only tracks whose type is that exact shared
                // instance count as audio. Every other track, including one with a null type,
                // feeds the video lane.
                boolean audioTrack = track.keyframeType == AudioKeyframeType.INSTANCE;
                for (var entry : track.keyframesByTick.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    int tick = clamp(entry.getKey(), clampedTotalTicks);
                    if (audioTrack) {
                        audioMarkers.add(new Marker(
                                AUDIO_MARKER_ID_PREFIX + trackIndex + "-" + tick,
                                tick,
                                LaneKind.AUDIO,
                                AUDIO_LANE_LABEL));
                    } else {
                        videoMarkers.add(new Marker(
                                VIDEO_MARKER_ID_PREFIX + trackIndex + "-" + tick,
                                tick,
                                LaneKind.VIDEO,
                                VIDEO_LANE_LABEL));
                    }
                }
            }
        }

        // The same immutable band list is handed to both lanes. A null scene still yields both
        // lanes, with no markers and no bands.
        List<Band> exportBands = scene == null
                ? List.of()
                : exportBands(totalTicks, scene.exportStartTicks, scene.exportEndTicks);

        // List.copyOf freezes the marker lists, so the working ArrayLists are never exposed to
        // callers.
        return List.of(
                new Lane(VIDEO_LANE_ID, VIDEO_LANE_LABEL, LaneKind.VIDEO, List.copyOf(videoMarkers), exportBands),
                new Lane(AUDIO_LANE_ID, AUDIO_LANE_LABEL, LaneKind.AUDIO, List.copyOf(audioMarkers), exportBands));
    }

    /**
     * Unlike fromOverview, a null scene yields no lanes at all. Non-audio tracks each keep their
     * own lane, with ids and labels tied to the track.
     */
    static List<Lane> fromScene(EditorScene scene, int totalTicks) {
        if (scene == null) {
            return empty();
        }

        int clampedTotalTicks = Math.max(0, totalTicks);
        List<Lane> lanes = new ArrayList<>();
        List<Marker> audioMarkers = new ArrayList<>();
        for (int i = 0; i < scene.keyframeTracks.size(); i++) {
            KeyframeTrack track = scene.keyframeTracks.get(i);
            if (track == null || track.keyframesByTick == null || track.keyframesByTick.isEmpty()) {
                continue;
            }
            if (track.keyframeType == AudioKeyframeType.INSTANCE) {
                for (var entry : track.keyframesByTick.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    int tick = clamp(entry.getKey(), clampedTotalTicks);
                    audioMarkers.add(new Marker(
                            AUDIO_MARKER_ID_PREFIX + i + "-" + tick,
                            tick,
                            LaneKind.AUDIO,
                            AUDIO_LANE_LABEL));
                }
                // Skipping the per-track code means an audio track never gets its own keyframe
                // lane.
                continue;
            }
            String label = trackLabel(track);
            List<Marker> markers = new ArrayList<>();
            for (var entry : track.keyframesByTick.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                int tick = clamp(entry.getKey(), clampedTotalTicks);
                markers.add(new Marker(
                        KEYFRAME_MARKER_ID_PREFIX + i + "-" + tick,
                        tick,
                        LaneKind.KEYFRAME,
                        label));
            }
            // A track whose entries all had a null key or value yields no markers, so no lane is
            // added for it.
            if (!markers.isEmpty()) {
                lanes.add(new Lane(
                        KEYFRAME_TRACK_ID_PREFIX + i,
                        label,
                        LaneKind.KEYFRAME,
                        List.copyOf(markers),
                        List.of()));
            }
        }
        // All audio keyframes share one lane, placed above the keyframe track lanes.
        if (!audioMarkers.isEmpty()) {
            // Inserting at index 0 after the loop puts the audio lane ahead of lanes that were
            // already added.
            lanes.add(0, new Lane(AUDIO_LANE_ID, AUDIO_LANE_LABEL, LaneKind.AUDIO, List.copyOf(audioMarkers), List.of()));
        }

        // Appending last places the export lane after all keyframe lanes. It adds nothing when the
        // range is negative or empty after clamping.
        lanes.addAll(fromExportRange(totalTicks, scene.exportStartTicks, scene.exportEndTicks));
        return List.copyOf(lanes);
    }

    /**
     * A non-blank custom name comes first, then a non-blank type name, then the fixed fallback
     * key. Every marker in the track reuses this label.
     */
    private static String trackLabel(KeyframeTrack track) {
        if (track.customName != null && !track.customName.isBlank()) {
            return track.customName;
        }
        if (track.keyframeType != null && track.keyframeType.name() != null && !track.keyframeType.name().isBlank()) {
            return track.keyframeType.name();
        }
        return KEYFRAME_FALLBACK_LABEL;
    }

    /**
     * Applies the same rejection and clamping rules as fromExportRange but returns only the band.
     * This lets the overview attach it to existing lanes instead of adding a separate export lane.
     */
    private static List<Band> exportBands(int totalTicks, int exportStartTicks, int exportEndTicks) {
        if (exportStartTicks < 0 || exportEndTicks < 0) {
            return List.of();
        }

        int clampedTotalTicks = Math.max(0, totalTicks);
        int startTick = clamp(exportStartTicks, clampedTotalTicks);
        int endTick = clamp(exportEndTicks, clampedTotalTicks);
        if (startTick >= endTick) {
            return List.of();
        }

        return List.of(new Band(EXPORT_BAND_ID, startTick, endTick, LaneKind.EXPORT, EXPORT_BAND_LABEL));
    }

    /**
     * Applies the upper bound first, then the floor of zero: with maxInclusive 100, a value of -5
     * gives 0 and 130 gives 100. Callers pass a maximum that has already been raised to at least
     * zero.
     */
    private static int clamp(int value, int maxInclusive) {
        return Math.max(0, Math.min(maxInclusive, value));
    }
}
