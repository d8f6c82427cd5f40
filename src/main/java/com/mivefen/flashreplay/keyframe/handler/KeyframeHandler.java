package com.mivefen.flashreplay.keyframe.handler;

import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.combo_options.WeatherOverride;

import java.util.Map;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Receives the values keyframe changes apply. Each handler takes the part it acts on; every other
 * method does nothing.
 */
public interface KeyframeHandler {

    /**
     * When true and no track of a change class has a keyframe at or around the tick, the latest
     * last keyframe before the tick is applied again.
     */
    boolean alwaysApplyLastKeyframe();

    @Nullable
    default Minecraft getMinecraft() {
        return null;
    }

    default void applyCameraPosition(Vector3d position, double yaw, double pitch, double roll) {
    }

    default void applyCameraShake(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY) {
    }

    default void applyFov(float fov) {
    }

    default void applyTickrate(float tickrate) {
    }

    default void applyFreeze(boolean frozen, int frozenDelay) {
    }

    default void applyTimeOfDay(int timeOfDay) {
    }

    default void applyWeather(WeatherOverride weatherMode) {
    }

    default void applyFog(float start, float end, float r, float g, float b) {
    }

    default void applyActorAction(ActorAction type, String customType, int extraData) {
    }

    default void applyActorEquipment(ActorIdentity identity) {
    }

    default void applyActorMotion(Vector3d position, double yaw, double pitch, double headYaw, boolean sneaking,
                                  boolean sprinting, boolean onGround, double bodyPitch, double roll) {
    }

    default void applyActorPose(Map<String, BodyPartPose> parts, Map<String, String> parentOverrides) {
    }
}
