/*
 * Parses the JSON text into a Gson tree, repairs that tree in place, and only then binds it to an
 * EditorState with the same COMPRESSED Gson instance used by toJson. Repair walks scenes, then
 * each scene's tracks. It keeps a track only if its keyframeType survives a trial deserialization,
 * and strips keyframe entries that fail the same kind of trial. When any track is dropped, actor
 * track indices are rewritten through an old-to-new index table so they still point at the same
 * surviving tracks.
 */
package com.mivefen.flashreplay.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * JSON codec for {@link EditorState}, using {@link FlashReplayGson#COMPRESSED}.
 *
 * <p>Deserialization is tolerant of stale persisted state. A track whose
 * {@code keyframeType} no longer resolves to a readable type is dropped rather
 * than carried forward half-read, and track-index references in the scene actors
 * are remapped to the tracks that survive (or set to -1 when the referenced track
 * is gone). A {@code keyframesByTick} that is not an object is replaced by an
 * empty one, and keyframe entries that cannot be read are removed.
 */
public final class EditorStateCodec {

    private EditorStateCodec() {
    }

    public static String toJson(EditorState state) {
        return FlashReplayGson.COMPRESSED.toJson(state, EditorState.class);
    }

    public static EditorState fromJson(String json) {
        // Malformed text throws from the parser before any repair runs; a root that is not an
        // object skips repair and goes straight to binding.
        JsonElement root = JsonParser.parseString(json);
        sanitizeEditorState(root);
        return FlashReplayGson.COMPRESSED.fromJson(root, EditorState.class);
    }

    private static void sanitizeEditorState(@Nullable JsonElement root) {
        if (!isObject(root)) return;
        JsonArray scenes = arrayMember(root.getAsJsonObject(), "scenes");
        if (scenes == null) return;
        for (JsonElement scene : scenes) {
            sanitizeScene(scene);
        }
    }

    private static void sanitizeScene(@Nullable JsonElement scene) {
        if (!isObject(scene)) return;
        JsonObject sceneObject = scene.getAsJsonObject();

        JsonElement tracksElement = sceneObject.get("keyframeTracks");
        // An absent or JSON-null track list is left for Gson to handle; only a present, non-array
        // value is replaced.
        if (tracksElement == null || tracksElement.isJsonNull()) {
            return;
        }
        if (!tracksElement.isJsonArray()) {
            sceneObject.add("keyframeTracks", new JsonArray());
            // Returning here skips actor remapping, because no old track indices exist to
            // translate.
            return;
        }

        JsonArray tracks = tracksElement.getAsJsonArray();
        int oldSize = tracks.size();
        // Maps each old index to its new position, or -1 if that track was dropped; for tracks [A,
        // unreadable, C] this ends as [0, -1, 1].
        int[] permutation = new int[oldSize];
        JsonArray kept = new JsonArray();
        int newIndex = 0;
        boolean removedAny = false;

        for (int i = 0; i < oldSize; i++) {
            JsonElement track = tracks.get(i);
            if (!isReadableTrack(track)) {
                permutation[i] = -1;
                removedAny = true;
                continue;
            }
            // Keyframe cleanup mutates the same element that is added to kept, so surviving tracks
            // carry their repairs whichever array ends up in the scene.
            sanitizeTrack(track.getAsJsonObject());
            permutation[i] = newIndex++;
            kept.add(track);
        }

        // If nothing was dropped, the permutation is the identity and the original array, already
        // repaired in place, stays as is.
        if (removedAny) {
            sceneObject.add("keyframeTracks", kept);
            remapSceneActorIndices(sceneObject, permutation);
        }
    }

    private static void remapSceneActorIndices(JsonObject sceneObject, int[] permutation) {
        JsonArray actors = arrayMember(sceneObject, "actors");
        if (actors == null) return;

        for (JsonElement actorElement : actors) {
            if (!isObject(actorElement)) continue;
            JsonElement tracksElement = actorElement.getAsJsonObject().get("tracks");
            if (!isObject(tracksElement)) continue;

            JsonObject trackGroup = tracksElement.getAsJsonObject();
            remapTrackIndexField(trackGroup, "motionTrackIndex", permutation);
            remapTrackIndexField(trackGroup, "actionTrackIndex", permutation);
            remapTrackIndexField(trackGroup, "equipmentTrackIndex", permutation);
            remapTrackIndexField(trackGroup, "poseTrackIndex", permutation);
            remapTrackIndexField(trackGroup, "animationTrackIndex", permutation);
        }
    }

    private static void remapTrackIndexField(JsonObject trackGroup, String field, int[] permutation) {
        JsonElement element = trackGroup.get(field);
        // Only primitives are considered; a non-numeric string primitive makes getAsInt throw,
        // which is caught below and leaves the field untouched.
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return;
        }
        int index;
        try {
            index = element.getAsInt();
        } catch (RuntimeException ignored) {
            return;
        }
        // Indices outside the old track range, including an existing -1, are left unchanged
        // because they did not reference any old track.
        if (index < 0 || index >= permutation.length) {
            return;
        }
        trackGroup.addProperty(field, permutation[index]);
    }

    private static boolean isReadableTrack(@Nullable JsonElement track) {
        if (!isObject(track)) return false;
        JsonElement keyframeType = track.getAsJsonObject().get("keyframeType");
        if (keyframeType == null || keyframeType.isJsonNull()) {
            return false;
        }
        try {
            // A type that deserializes to null counts as unreadable, just as one that throws does.
            return FlashReplayGson.COMPRESSED.fromJson(keyframeType, KeyframeType.class) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void sanitizeTrack(JsonObject track) {
        JsonElement keyframesElement = track.get("keyframesByTick");
        if (keyframesElement == null || keyframesElement.isJsonNull()) {
            return;
        }
        if (!keyframesElement.isJsonObject()) {
            track.add("keyframesByTick", new JsonObject());
            return;
        }
        // Removal goes through the iterator so entries can be dropped while iterating without a
        // concurrent-modification failure.
        Iterator<Map.Entry<String, JsonElement>> iterator = keyframesElement.getAsJsonObject().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            if (!isReadableKeyframe(entry.getValue())) {
                iterator.remove();
            }
        }
    }

    private static boolean isReadableKeyframe(@Nullable JsonElement keyframe) {
        try {
            // Any entry that deserializes to null or throws is treated as unreadable and removed
            // by the caller.
            return FlashReplayGson.COMPRESSED.fromJson(keyframe, Keyframe.class) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Nullable
    private static JsonArray arrayMember(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Returns null both when the member is absent and when it holds a non-array value, so
        // callers skip either case.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static boolean isObject(@Nullable JsonElement element) {
        return element != null && element.isJsonObject();
    }
}
