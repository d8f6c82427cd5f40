package com.mivefen.flashreplay.keyframe.handler;

import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Applies keyframe changes to the running client: the camera entity is moved, and the visual
 * values (FOV, roll, time of day, weather, fog, shake) are written into the current editor state's
 * replay visuals, where the renderer reads them. Speed and freeze are paced through
 * {@link TickrateKeyframeCapture}; actor changes are applied by the actor director.
 */
public class MinecraftKeyframeHandler implements KeyframeHandler {

    private final Minecraft minecraft;

    public MinecraftKeyframeHandler(Minecraft minecraft) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
    }

    @Override
    public Minecraft getMinecraft() {
        return minecraft;
    }

    @Override
    public boolean alwaysApplyLastKeyframe() {
        return true;
    }

    @Nullable
    private static ReplayVisuals visuals() {
        EditorState editorState = EditorStateManager.getCurrent();
        return editorState == null ? null : editorState.replayVisuals;
    }

    @Override
    public void applyCameraPosition(Vector3d position, double yaw, double pitch, double roll) {
        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity == null) {
            cameraEntity = minecraft.player;
        }
        if (cameraEntity != null) {
            cameraEntity.snapTo(position.x, position.y, position.z, (float) yaw, (float) pitch);
        }
        ReplayVisuals visuals = visuals();
        if (visuals != null) {
            // A zero roll turns the roll override off, so an unrolled path leaves the view level.
            visuals.overrideRoll = roll != 0.0;
            visuals.overrideRollAmount = (float) roll;
        }
    }

    @Override
    public void applyCameraShake(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY) {
        ReplayVisuals visuals = visuals();
        if (visuals == null) return;
        visuals.overrideCameraShake = true;
        visuals.cameraShakeSplitParams = frequencyX != frequencyY || amplitudeX != amplitudeY;
        visuals.cameraShakeXFrequency = frequencyX;
        visuals.cameraShakeXAmplitude = amplitudeX;
        visuals.cameraShakeYFrequency = frequencyY;
        visuals.cameraShakeYAmplitude = amplitudeY;
    }

    @Override
    public void applyFov(float fov) {
        ReplayVisuals visuals = visuals();
        if (visuals != null) {
            visuals.setFov(fov);
        }
    }

    @Override
    public void applyTimeOfDay(int timeOfDay) {
        ReplayVisuals visuals = visuals();
        if (visuals != null) {
            visuals.overrideTimeOfDay = timeOfDay;
        }
    }

    @Override
    public void applyWeather(WeatherOverride weatherMode) {
        ReplayVisuals visuals = visuals();
        if (visuals != null) {
            visuals.overrideWeatherMode = weatherMode;
        }
    }

    @Override
    public void applyFog(float start, float end, float r, float g, float b) {
        ReplayVisuals visuals = visuals();
        if (visuals == null) return;
        visuals.overrideFog = true;
        visuals.overrideFogStart = start;
        visuals.overrideFogEnd = end;
        visuals.overrideFogColour = true;
        visuals.fogColour = new float[] {r, g, b};
    }
}
