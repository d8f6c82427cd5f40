/*
 * Keeps the keyframe types in one static list that is filled lazily. getTypes calls
 * registerBuiltInTypes before it returns the list. registerBuiltInTypes checks for an empty list
 * without a lock, then locks the list and checks again, so threads racing on first use add the
 * built-in set only once. Callers get the list itself, not a copy.
 */
package com.mivefen.flashreplay.keyframe;

import com.mivefen.flashreplay.keyframe.types.ActorActionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorAnimationKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorEquipmentKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorMotionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.keyframe.types.AudioKeyframeType;
import com.mivefen.flashreplay.keyframe.types.BlockOverrideKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraOrbitKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraShakeKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FogKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FreezeKeyframeType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TimeOfDayKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TimelapseKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TrackEntityKeyframeType;
import com.mivefen.flashreplay.keyframe.types.WeatherKeyframeType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The keyframe types known to the editor, in the order the menus list them.
 */
public final class KeyframeRegistry {

    /**
     * A copy-on-write list lets the menus iterate without locking, and its addAll publishes all
     * eighteen types at once, so a reader sees either an empty list or the whole set.
     */
    private static final List<KeyframeType<?>> TYPES = new CopyOnWriteArrayList<>();

    /**
     * The class holds only static state.
     */
    private KeyframeRegistry() {
    }

    /**
     * The built-in types are registered on first use, so the menus never see an empty list.
     */
    public static List<KeyframeType<?>> getTypes() {
        registerBuiltInTypes();
        return TYPES;
    }

    /**
     * Registers every built-in type once. Later calls find them registered and do nothing, so
     * this may run every frame.
     */
    public static void registerBuiltInTypes() {
        // This unlocked check is the fast path taken on every call after the first.
        if (!TYPES.isEmpty()) {
            return;
        }
        synchronized (TYPES) {
            // Another thread may have filled the list between the first check and taking the lock,
            // so the check is repeated.
            if (TYPES.isEmpty()) {
                // The order of this list is the order the menus show.
                TYPES.addAll(List.of(
                        CameraKeyframeType.INSTANCE,
                        CameraOrbitKeyframeType.INSTANCE,
                        TrackEntityKeyframeType.INSTANCE,
                        FOVKeyframeType.INSTANCE,
                        SpeedKeyframeType.INSTANCE,
                        FreezeKeyframeType.INSTANCE,
                        TimelapseKeyframeType.INSTANCE,
                        TimeOfDayKeyframeType.INSTANCE,
                        WeatherKeyframeType.INSTANCE,
                        FogKeyframeType.INSTANCE,
                        CameraShakeKeyframeType.INSTANCE,
                        BlockOverrideKeyframeType.INSTANCE,
                        AudioKeyframeType.INSTANCE,
                        ActorMotionKeyframeType.INSTANCE,
                        ActorActionKeyframeType.INSTANCE,
                        ActorAnimationKeyframeType.INSTANCE,
                        ActorPoseKeyframeType.INSTANCE,
                        ActorEquipmentKeyframeType.INSTANCE
                ));
            }
        }
    }
}
