package com.mivefen.flashreplay.keyframe;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;

import java.lang.reflect.Type;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of keyframe track: its id, label and icon, the change class its keyframes produce, how
 * new keyframes are made, and the rules the timeline and the applier follow for it.
 */
public interface KeyframeType<T extends Keyframe> {

    String id();

    String name();

    @Nullable
    String icon();

    @Nullable
    Class<? extends KeyframeChange> keyframeChangeType();

    /**
     * A keyframe built without asking the user, or null when the type needs its popup.
     */
    @Nullable
    T createDirect();

    @Nullable
    KeyframeCreatePopup<T> createPopup();

    /** Whether the add-track menus offer this type. */
    default boolean canBeCreatedNormally() {
        return true;
    }

    /** Whether the timeline may add keyframes to a track of this type. */
    default boolean canAddKeyframesNormally() {
        return true;
    }

    default boolean allowChangingInterpolationType() {
        return true;
    }

    /** Whether the inspector may move a keyframe of this type to another tick. */
    default boolean allowChangingTimelineTick() {
        return true;
    }

    /** When true the applier never holds this type's last keyframe past its tick. */
    default boolean neverApplyLastKeyframe() {
        return false;
    }

    /** When true every track of this type applies, not only the first one of its change class. */
    default boolean allowApplyingDuplicateKeyframeChanges() {
        return false;
    }

    default boolean supportsHandler(KeyframeHandler handler) {
        return true;
    }

    /** When false the timeline also visits keyframes left of the view (for wide keyframes). */
    default boolean cullKeyframesInTimelineToTheLeft() {
        return true;
    }

    /**
     * Drawn every frame while the create popup is open; returns the new keyframe on the frame
     * the user confirms it, otherwise null.
     */
    @FunctionalInterface
    interface KeyframeCreatePopup<T extends Keyframe> {
        @Nullable
        T render();
    }

    /**
     * Gson bridge: a type is written as its canonical id and read back from any of its ids,
     * public tags or payload kinds. An unknown id reads as null.
     */
    class TypeAdapter implements JsonSerializer<KeyframeType<?>>, JsonDeserializer<KeyframeType<?>> {
        @Override
        public JsonElement serialize(KeyframeType<?> src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(KeyframeTypeIds.canonicalIdForType(src));
        }

        @Override
        @Nullable
        public KeyframeType<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonPrimitive()) {
                throw new JsonParseException("Keyframe type is not a string: " + json);
            }
            String id = json.getAsString().trim();
            for (KeyframeType<?> type : KeyframeRegistry.getTypes()) {
                if (KeyframeTypeIds.aliasesForType(type).contains(id)) {
                    return type;
                }
            }
            return null;
        }
    }
}
