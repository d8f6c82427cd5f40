package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.combo_options.AspectRatio;
import com.mivefen.flashreplay.combo_options.LetterboxRatio;
import com.mivefen.flashreplay.combo_options.Sizing;
import com.mivefen.flashreplay.combo_options.WeatherOverride;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The editor's visual settings for a replay: world layers, HUD elements, mood overrides (fog, sky,
 * time, weather, FOV, roll, camera shake), composition guides and framing, and the colour grade.
 */
public class ReplayVisuals {
    public boolean renderBlocks = true;
    public boolean renderEntities = true;
    public boolean renderPlayers = true;
    public boolean renderParticles = true;
    public boolean renderSky = true;
    public boolean renderNametags = true;
    public boolean renderBelowName = true;
    public boolean renderBeaconBeams = true;

    public boolean showHotbar = true;
    public boolean showChat = true;
    public boolean showScoreboard = true;
    public boolean showBossBar = true;
    public boolean showActionBar = true;
    public boolean showTitleText = true;
    /** Mod HUD layers hidden by id; a layer not listed is visible. */
    public Map<String, Boolean> customInterfaceLayerVisibility = new LinkedHashMap<>();

    public boolean disableServerResourcePack = false;

    public boolean overrideFog = false;
    public float overrideFogStart = 0.0f;
    public float overrideFogEnd = 192.0f;
    public boolean overrideFogColour = false;
    public float[] fogColour = new float[]{1.0f, 1.0f, 1.0f};
    public float[] skyColour = new float[]{0.47f, 0.65f, 1.0f};
    /** Negative means the recorded time of day is shown. */
    public long overrideTimeOfDay = -1L;
    public WeatherOverride overrideWeatherMode = WeatherOverride.NONE;
    public boolean overrideNightVision = false;
    public boolean overrideFov = false;
    /** Negative until a custom FOV is first chosen. */
    public float overrideFovAmount = -1.0f;
    public boolean overrideRoll = false;
    public float overrideRollAmount = 0.0f;

    public boolean overrideCameraShake = false;
    public boolean cameraShakeSplitParams = false;
    public float cameraShakeXFrequency = 1.0f;
    public float cameraShakeYFrequency = 1.0f;
    public float cameraShakeXAmplitude = 1.0f;
    public float cameraShakeYAmplitude = 1.0f;

    public boolean cameraPath = true;
    public boolean centerGuide = false;
    public boolean ruleOfThirdsGuide = false;
    public boolean safeAreaGuide = false;
    public Sizing sizing = Sizing.KEEP_ASPECT_RATIO;
    public AspectRatio changeAspectRatio = AspectRatio.ASPECT_16_9;
    public LetterboxRatio letterboxRatio = LetterboxRatio.OFF;
    public float letterboxCustomRatio = 2.39f;

    @Nullable
    public ColorGrade colorGrade = null;

    public boolean isCustomInterfaceLayerVisible(String layerId) {
        return customInterfaceLayerVisibility.getOrDefault(layerId, Boolean.TRUE);
    }

    /** Returns whether the visibility changed. */
    public boolean setCustomInterfaceLayerVisible(String layerId, boolean visible) {
        boolean before = isCustomInterfaceLayerVisible(layerId);
        if (visible) {
            customInterfaceLayerVisibility.remove(layerId);
        } else {
            customInterfaceLayerVisibility.put(layerId, Boolean.FALSE);
        }
        return before != visible;
    }

    /** Turns the FOV override on with the given amount. */
    public void setFov(float fov) {
        overrideFov = true;
        overrideFovAmount = fov;
    }
}
