/*
 * Converts a CinematicProject into an OpenTimelineIO timeline held as a Gson JsonObject tree, and
 * can serialize such a tree to pretty-printed JSON. exportProject first indexes the project's
 * sources by sourceId. It then builds a Timeline whose stack holds a single Video track, with one
 * Clip per shot, walking scenes and their shots in list order. Each clip carries its source range,
 * a media reference to its replay source, and FlashReplay ids, names and notes under metadata.
 * Every RationalTime uses a rate of 20, so values are tick counts; any shot with a bad range
 * throws IllegalArgumentException and no timeline is returned.
 */
package com.mivefen.flashreplay.exporting.interchange;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.project.SourceReplayRef;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class OtioTimelineExporter {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Rate attached to every RationalTime; values stay in ticks, so a duration of 40 at this rate
     * reads as 2 seconds.
     */
    private static final double MINECRAFT_TICK_RATE = 20.0D;
    /**
     * Key under media_references that active_media_reference_key points at; each clip stores
     * exactly one reference, under this key.
     */
    private static final String DEFAULT_MEDIA_KEY = "DEFAULT_MEDIA";
    /**
     * serializeNulls keeps the explicit JsonNull fields, such as global_start_time, source_range
     * and color, in the written JSON instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    private OtioTimelineExporter() {
    }

    public static JsonObject exportProject(CinematicProject project) {
        Objects.requireNonNull(project, "project");
        // Built once so each shot's source lookup is a map get; a shot whose sourceId matches no
        // source receives null and is exported with a MissingReference.
        Map<UUID, SourceReplayRef> sourcesById = sourcesById(project);
        JsonObject timeline = object("OTIO_SCHEMA", "Timeline.1");
        timeline.add("global_start_time", JsonNull.INSTANCE);
        timeline.add("metadata", timelineMetadata(project));
        timeline.addProperty("name", safeName(project.name, "Untitled Project"));
        timeline.add("tracks", tracks(project, sourcesById));
        return timeline;
    }

    public static String toJson(JsonObject timeline) {
        return GSON.toJson(Objects.requireNonNull(timeline, "timeline"));
    }

    private static JsonObject tracks(CinematicProject project, Map<UUID, SourceReplayRef> sourcesById) {
        JsonObject stack = object("OTIO_SCHEMA", "Stack.1");
        // The stack always has exactly one child, the video track.
        stack.add("children", array(videoTrack(project, sourcesById)));
        stack.add("effects", new JsonArray());
        stack.add("markers", new JsonArray());
        stack.add("metadata", new JsonObject());
        stack.addProperty("name", "tracks");
        stack.add("source_range", JsonNull.INSTANCE);
        return stack;
    }

    private static JsonObject videoTrack(CinematicProject project, Map<UUID, SourceReplayRef> sourcesById) {
        JsonObject track = object("OTIO_SCHEMA", "Track.1");
        JsonArray clips = new JsonArray();
        // Clips follow scene order, then shot order within each scene, placed one after another on
        // the single track with no gap items between them.
        for (CinematicScene scene : project.scenes) {
            for (CinematicShot shot : scene.shots) {
                clips.add(clip(project, scene, shot, sourcesById.get(shot.sourceId)));
            }
        }
        track.add("children", clips);
        track.add("effects", new JsonArray());
        track.addProperty("kind", "Video");
        track.add("markers", new JsonArray());
        track.add("metadata", new JsonObject());
        track.addProperty("name", "Video");
        track.add("source_range", JsonNull.INSTANCE);
        return track;
    }

    private static JsonObject clip(CinematicProject project, CinematicScene scene, CinematicShot shot, SourceReplayRef source) {
        // Validation runs before anything is built for the shot, so an invalid shot throws
        // straight out of exportProject.
        validateShotRange(shot, source);
        JsonObject clip = object("OTIO_SCHEMA", "Clip.2");
        clip.addProperty("active_media_reference_key", DEFAULT_MEDIA_KEY);
        clip.add("color", JsonNull.INSTANCE);
        clip.add("effects", new JsonArray());
        clip.addProperty("enabled", true);
        clip.add("markers", new JsonArray());
        JsonObject mediaReferences = new JsonObject();
        mediaReferences.add(DEFAULT_MEDIA_KEY, mediaReference(shot, source));
        clip.add("media_references", mediaReferences);
        clip.add("metadata", clipMetadata(project, scene, shot));
        clip.addProperty("name", safeName(scene.name, "Scene") + " / " + safeName(shot.name, "Shot"));
        // The range starts at the shot's first tick and lasts end minus start, treating the end as
        // exclusive; for example, shot ticks 100..160 give start 100 and duration 60, which is
        // three seconds at rate 20.
        clip.add("source_range", timeRange((double) shot.sourceStartTick, (double) (shot.sourceEndTick - shot.sourceStartTick)));
        return clip;
    }

    private static JsonObject mediaReference(CinematicShot shot, SourceReplayRef source) {
        // A null source, or a null or blank lastKnownPath, yields a MissingReference with no
        // target_url; otherwise an ExternalReference whose target_url is the stored path string
        // as-is.
        JsonObject reference = object("OTIO_SCHEMA", hasKnownPath(source) ? "ExternalReference.1" : "MissingReference.1");
        reference.add("metadata", new JsonObject());
        reference.addProperty("name", source == null ? "Missing Replay Source" : safeName(source.displayName, "Replay Source"));
        reference.add("available_range", availableRange(source, shot));
        if (hasKnownPath(source)) {
            reference.addProperty("target_url", source.lastKnownPath);
        }
        return reference;
    }

    private static JsonObject availableRange(SourceReplayRef source, CinematicShot shot) {
        // Uses 0..totalTicks when the source reports a positive length; otherwise it falls back to
        // the shot's end tick so the range still covers the clip. For example, unknown length and
        // shot 100..160 give 0..160.
        int duration = source != null && source.totalTicks > 0 ? source.totalTicks : shot.sourceEndTick;
        return timeRange(0.0D, (double) duration);
    }

    private static JsonObject timelineMetadata(CinematicProject project) {
        JsonObject metadata = new JsonObject();
        JsonObject flashReplay = new JsonObject();
        addNullableString(flashReplay, "projectId", project.projectId);
        flashReplay.addProperty("revision", project.revision);
        metadata.add("flashreplay", flashReplay);
        return metadata;
    }

    /**
     * Ids pass through addNullableString, so absent ids appear as JSON null, while names, status
     * and notes are always strings: blank names get defaults, and null status or notes become
     * empty strings.
     */
    private static JsonObject clipMetadata(CinematicProject project, CinematicScene scene, CinematicShot shot) {
        JsonObject metadata = new JsonObject();
        JsonObject flashReplay = new JsonObject();
        addNullableString(flashReplay, "projectId", project.projectId);
        addNullableString(flashReplay, "sceneId", scene.sceneId);
        addNullableString(flashReplay, "shotId", shot.shotId);
        addNullableString(flashReplay, "sourceId", shot.sourceId);
        addNullableString(flashReplay, "activeTakeId", shot.activeTakeId);
        flashReplay.addProperty("sceneName", safeName(scene.name, "Scene"));
        flashReplay.addProperty("shotName", safeName(shot.name, "Shot"));
        flashReplay.addProperty("shotStatus", shot.status == null ? "" : shot.status.name());
        flashReplay.addProperty("sceneNotes", scene.notes == null ? "" : scene.notes);
        flashReplay.addProperty("shotNotes", shot.notes == null ? "" : shot.notes);
        // Take fields are written only when activeTakeId matches a take in the shot's list;
        // otherwise takeName and takeStatus are left out entirely.
        CinematicTake take = activeTake(shot);
        if (take != null) {
            flashReplay.addProperty("takeName", safeName(take.name, "Take"));
            flashReplay.addProperty("takeStatus", take.status == null ? "" : take.status.name());
        }
        metadata.add("flashreplay", flashReplay);
        return metadata;
    }

    /**
     * Linear search by takeId that returns the first matching take, or null when no take id is set
     * or none matches.
     */
    private static CinematicTake activeTake(CinematicShot shot) {
        if (shot.activeTakeId == null) {
            return null;
        }
        for (CinematicTake take : shot.takes) {
            if (shot.activeTakeId.equals(take.takeId)) {
                return take;
            }
        }
        return null;
    }

    private static JsonObject timeRange(double startValue, double durationValue) {
        JsonObject range = object("OTIO_SCHEMA", "TimeRange.1");
        range.add("start_time", rationalTime(startValue));
        range.add("duration", rationalTime(durationValue));
        return range;
    }

    private static JsonObject rationalTime(double value) {
        JsonObject time = object("OTIO_SCHEMA", "RationalTime.1");
        time.add("value", new JsonPrimitive(value));
        time.add("rate", new JsonPrimitive(MINECRAFT_TICK_RATE));
        return time;
    }

    private static void validateShotRange(CinematicShot shot, SourceReplayRef source) {
        // Requires a non-negative start and a non-empty range; the end must be strictly greater
        // than the start, so a zero-length shot such as 50..50 is rejected.
        if (shot.sourceStartTick < 0 || shot.sourceEndTick <= shot.sourceStartTick) {
            throw new IllegalArgumentException("Invalid OTIO shot range " + shot.sourceStartTick + ".." + shot.sourceEndTick);
        }
        // Checked only when the source was found and reports a positive length; an end equal to
        // totalTicks passes, consistent with an end-exclusive range.
        if (source != null && source.totalTicks > 0 && shot.sourceEndTick > source.totalTicks) {
            throw new IllegalArgumentException("Shot range exceeds source replay duration");
        }
    }

    private static Map<UUID, SourceReplayRef> sourcesById(CinematicProject project) {
        Map<UUID, SourceReplayRef> sources = new LinkedHashMap<>();
        for (SourceReplayRef source : project.sources) {
            // Sources with no id are skipped; when two share an id, the later one in the list
            // replaces the earlier.
            if (source.sourceId != null) {
                sources.put(source.sourceId, source);
            }
        }
        return sources;
    }

    private static boolean hasKnownPath(SourceReplayRef source) {
        return source != null && source.lastKnownPath != null && !source.lastKnownPath.isBlank();
    }

    private static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static JsonArray array(JsonObject object) {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    /**
     * Values are written through toString, so non-string ids become their text form, while null
     * becomes an explicit JSON null rather than a missing key.
     */
    private static void addNullableString(JsonObject object, String key, Object value) {
        if (value == null) {
            object.add(key, JsonNull.INSTANCE);
        } else {
            object.addProperty(key, value.toString());
        }
    }

    /**
     * Blank covers both empty and whitespace-only strings.
     */
    private static String safeName(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
