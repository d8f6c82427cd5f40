/*
 * Converts a VfxTrackSet to and from JSON shaped as
 * {"tracks":[{"id":…,"target":{"kind":…,"stableId":…,"boneName":…}}]}. Writing passes each track
 * through serializeTrack. Reading passes each array element through parseTrack and parseTarget,
 * which return null for anything unusable so the caller can skip it. A malformed root yields an
 * empty set, bad tracks are dropped one by one, and only the first track for each id is kept.
 */
package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.cinematic.vfx.VfxTrack;
import com.mivefen.flashreplay.cinematic.vfx.VfxTrackSet;
import com.mivefen.flashreplay.cinematic.vfx.VfxTrackTarget;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VfxTrackSetTypeAdapter
        implements JsonSerializer<VfxTrackSet>, JsonDeserializer<VfxTrackSet> {

    @Override
    public JsonElement serialize(
            final VfxTrackSet src,
            final Type typeOfSrc,
            final JsonSerializationContext context) {

        final JsonArray tracks = new JsonArray();

        // A null set still serializes as {"tracks":[]}, which reads back as an empty set.
        if (src != null) {
            for (VfxTrack t : src.tracks()) {
                tracks.add(serializeTrack(t));
            }
        }

        final JsonObject root = new JsonObject();
        root.add("tracks", tracks);
        return root;
    }

    @Override
    public VfxTrackSet deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context) {

        // Malformed input never throws here: a root that is not an object, or that lacks a tracks
        // array, becomes an empty set.
        if (json == null || !json.isJsonObject()) {
            return VfxTrackSet.empty();
        }

        final JsonObject obj = json.getAsJsonObject();
        final JsonElement tracksEl = obj.get("tracks");
        if (tracksEl == null || !tracksEl.isJsonArray()) {
            return VfxTrackSet.empty();
        }

        final List<VfxTrack> out = new ArrayList<>();
        final Set<String> seenIds = new HashSet<>();

        for (JsonElement el : tracksEl.getAsJsonArray()) {
            final VfxTrack track = parseTrack(el);

            if (track == null) {
                continue;
            }

            // Set.add returns false for an id already seen, so for ids a, b, a only the first a
            // and then b are kept, in array order.
            if (seenIds.add(track.id())) {
                out.add(track);
            }
        }

        return new VfxTrackSet(out);
    }

    private static JsonObject serializeTrack(final VfxTrack track) {
        final JsonObject trackJson = new JsonObject();
        trackJson.addProperty("id", track.id());

        final VfxTrackTarget target = track.target();
        final JsonObject targetJson = new JsonObject();
        targetJson.addProperty("kind", target.kind().name());

        // Empty stableId and boneName are left out. parseTarget turns a missing key back into an
        // empty string via orEmpty, so the round trip preserves them.
        if (!target.stableId().isEmpty()) {
            targetJson.addProperty("stableId", target.stableId());
        }

        if (!target.boneName().isEmpty()) {
            targetJson.addProperty("boneName", target.boneName());
        }

        trackJson.add("target", targetJson);
        return trackJson;
    }

    /**
     * Returns null rather than throwing when the element is not an object, the id is missing,
     * blank or not a primitive, or the target cannot be parsed.
     */
    private static VfxTrack parseTrack(final JsonElement el) {
        if (el == null || !el.isJsonObject()) {
            return null;
        }

        final JsonObject obj = el.getAsJsonObject();
        final String id = asString(obj, "id");

        if (id == null || id.isBlank()) {
            return null;
        }

        final JsonElement targetEl = obj.get("target");
        if (targetEl == null || !targetEl.isJsonObject()) {
            return null;
        }

        final VfxTrackTarget target = parseTarget(targetEl.getAsJsonObject());
        if (target == null) {
            return null;
        }

        return new VfxTrack(id, target);
    }

    private static VfxTrackTarget parseTarget(final JsonObject obj) {
        final String kindStr = asString(obj, "kind");
        if (kindStr == null) {
            return null;
        }

        final VfxTrackTarget.Kind kind;
        try {
            // valueOf needs the exact constant name that serializeTrack writes, so a differently
            // cased or unknown kind drops the track.
            kind = VfxTrackTarget.Kind.valueOf(kindStr);
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        final String stableId = asString(obj, "stableId");
        final String boneName = asString(obj, "boneName");

        try {
            // CAMERA ignores both strings, and the other kinds receive an empty string for a
            // missing field. An IllegalArgumentException from a factory drops only this track.
            return switch (kind) {
                case CAMERA -> VfxTrackTarget.camera();
                case ENTITY -> VfxTrackTarget.entity(orEmpty(stableId));
                case ACTOR -> VfxTrackTarget.actor(orEmpty(stableId));
                case BONE -> VfxTrackTarget.bone(orEmpty(stableId), orEmpty(boneName));
            };
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Numbers and booleans come back in their string form. A missing key, JSON null, an object or
     * an array gives null.
     */
    private static String asString(final JsonObject obj, final String key) {
        final JsonElement el = obj.get(key);
        return (el != null && el.isJsonPrimitive()) ? el.getAsString() : null;
    }

    private static String orEmpty(final String s) {
        return (s == null) ? "" : s;
    }
}
