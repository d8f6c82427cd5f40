/*
 * Holds a preset as an immutable record. The compact constructor requires id and name, fills
 * defaults for missing appearance, equipment and JSON parts, and deep-copies pose and extra so
 * later edits to the caller's objects do not reach the preset. The with-methods rebuild through
 * the same constructor.
 */
package com.mivefen.flashreplay.actor.preset;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.actor.ActorIdentity;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Serialisable preset that captures an Actor's visual identity for the Actor
 * editor: appearance + equipment + a free-form pose payload, plus any extra
 * keys kept for round-tripping.
 */
public record ActorPreset(
        String id,
        String name,
        AppearanceData appearance,
        ActorIdentity equipment,
        JsonObject pose,
        long createdAt,
        long modifiedAt,
        JsonObject extra
) {

    public ActorPreset {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        appearance = appearance == null ? AppearanceData.DEFAULT : appearance;
        equipment = equipment == null ? new ActorIdentity() : equipment;
        pose = pose == null ? new JsonObject() : pose.deepCopy();
        extra = extra == null ? new JsonObject() : extra.deepCopy();
    }

    /**
     * createdAt and modifiedAt both start at now, and extra starts empty.
     */
    public static ActorPreset of(String id, String name, AppearanceData appearance, ActorIdentity equipment, @Nullable JsonObject pose, long now) {
        return new ActorPreset(id, name, appearance, equipment, pose, now, now, new JsonObject());
    }

    public ActorPreset withName(String newName) {
        return new ActorPreset(id, newName, appearance, equipment, pose, createdAt, modifiedAt, extra);
    }

    /**
     * Only modifiedAt changes; createdAt is carried over.
     */
    public ActorPreset withModifiedAt(long when) {
        return new ActorPreset(id, name, appearance, equipment, pose, createdAt, when, extra);
    }
}
