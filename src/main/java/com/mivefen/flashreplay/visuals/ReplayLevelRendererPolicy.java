/*
 * Turns the editor's replay visual settings into render decisions for the level renderer. A null
 * EditorState means there is no replay editor, and these methods then leave live rendering alone.
 * Live values come in as suppliers, which are called only when the replay settings don't override
 * them. The cancel methods run their callback only when the matching feature is hidden.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.CloudStatus;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * Pure replay-renderer decisions. Callers pass in the data they need; this class reads no
 * Minecraft or editor singletons.
 */
public final class ReplayLevelRendererPolicy {
    private ReplayLevelRendererPolicy() {}

    /**
     * The clear colour values matter only when clearColor is true, and the fog values only when
     * applyFogColor is true.
     */
    public record FogAndSkyPlan(boolean applyFogColor, float fogRed, float fogGreen, float fogBlue,
                                boolean clearColor, float clearRed, float clearGreen,
                                float clearBlue, float clearAlpha) {
        private static FogAndSkyPlan none() {
            return new FogAndSkyPlan(false, 0f, 0f, 0f, false, 0f, 0f, 0f, 0f);
        }
    }

    /**
     * A replay tick, when given, replaces the live tick count.
     */
    public static int rendererTicks(int currentTicks, @Nullable Integer replayTick) {
        return replayTick == null ? currentTicks : replayTick;
    }

    /**
     * During replay this is always false, and the live supplier is not called.
     */
    public static boolean tickRateRunsNormally(boolean replayActive, BooleanSupplier liveRunsNormally) {
        Objects.requireNonNull(liveRunsNormally, "liveRunsNormally");
        return !replayActive && liveRunsNormally.getAsBoolean();
    }

    public static boolean shouldRenderBlocks(@Nullable EditorState editorState) {
        return editorState == null || editorState.replayVisuals.renderBlocks;
    }

    public static void cancelSectionLayerIfBlocksHidden(@Nullable EditorState editorState, Runnable cancelRender) {
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (!shouldRenderBlocks(editorState)) cancelRender.run();
    }

    /**
     * Players follow renderPlayers; every other entity follows renderEntities.
     */
    public static boolean shouldRenderEntity(@Nullable EditorState editorState, boolean playerEntity) {
        if (editorState == null) return true;
        return playerEntity ? editorState.replayVisuals.renderPlayers : editorState.replayVisuals.renderEntities;
    }

    public static boolean shouldRenderParticles(@Nullable EditorState editorState) {
        return editorState == null || editorState.replayVisuals.renderParticles;
    }

    public static void cancelParticleCreationIfHidden(@Nullable EditorState editorState, Runnable hideParticle) {
        Objects.requireNonNull(hideParticle, "hideParticle");
        if (!shouldRenderParticles(editorState)) hideParticle.run();
    }

    public static boolean shouldRenderSky(@Nullable EditorState editorState) {
        return editorState == null || editorState.replayVisuals.renderSky;
    }

    /** Precipitation forced by the replay weather override. Null means "no replay override". */
    @Nullable
    public static Biome.Precipitation forcedPrecipitation(@Nullable EditorState editorState) {
        if (editorState == null) return null;
        // CLEAR and OVERCAST force NONE rather than null, so they hide live rain and snow; only
        // the NONE mode hands control back to the live weather.
        return switch (editorState.replayVisuals.overrideWeatherMode) {
            case CLEAR, OVERCAST -> Biome.Precipitation.NONE;
            case RAINING, THUNDERING -> Biome.Precipitation.RAIN;
            case SNOWING -> Biome.Precipitation.SNOW;
            case NONE -> null;
        };
    }

    /**
     * A forced NONE gives false and forced RAIN or SNOW gives true; the live supplier is called
     * only when nothing is forced.
     */
    public static boolean hasPrecipitation(@Nullable Biome.Precipitation forcedPrecipitation,
                                           BooleanSupplier liveHasPrecipitation) {
        Objects.requireNonNull(liveHasPrecipitation, "liveHasPrecipitation");
        return forcedPrecipitation == null
            ? liveHasPrecipitation.getAsBoolean()
            : forcedPrecipitation != Biome.Precipitation.NONE;
    }

    public static Biome.Precipitation precipitationAt(@Nullable Biome.Precipitation forcedPrecipitation,
                                                      Supplier<Biome.Precipitation> livePrecipitation) {
        Objects.requireNonNull(livePrecipitation, "livePrecipitation");
        return forcedPrecipitation == null ? livePrecipitation.get() : forcedPrecipitation;
    }

    public static CloudStatus cloudsType(@Nullable EditorState editorState,
                                         Supplier<CloudStatus> liveCloudStatus) {
        Objects.requireNonNull(liveCloudStatus, "liveCloudStatus");
        // Hiding the sky also turns clouds off.
        return shouldRenderSky(editorState) ? liveCloudStatus.get() : CloudStatus.OFF;
    }

    /**
     * The transparent round alpha pass runs only while exporting with transparency.
     */
    public static boolean shouldRunTransparentRoundAlphaPass(boolean exportActive, boolean transparentExport) {
        return exportActive && transparentExport;
    }

    /**
     * With no editor state nothing is applied or cleared. For example, with the sky hidden, no
     * transparent export and skyColour {0.2, 0.4, 0.6}, the plan clears to (0.2, 0.4, 0.6, 1).
     */
    public static FogAndSkyPlan fogAndSkyPlan(@Nullable EditorState editorState, boolean transparentExport) {
        if (editorState == null) return FogAndSkyPlan.none();
        ReplayVisuals visuals = editorState.replayVisuals;

        boolean applyFog = visuals.overrideFogColour;
        var fogColour = visuals.fogColour;
        // Components are clamped to 0..1 and non-finite ones become 0. With the override on but
        // fewer than three entries the colour is black, while applyFogColor still follows the
        // flag.
        ReplayFogPolicy.FogColor fog = applyFog && fogColour != null && fogColour.length >= 3
            ? ReplayFogPolicy.normalizeColor(fogColour[0], fogColour[1], fogColour[2])
            : new ReplayFogPolicy.FogColor(0f, 0f, 0f);
        float fr = fog.red(), fg = fog.green(), fb = fog.blue();

        boolean clear = false;
        float cr = 0f, cg = 0f, cb = 0f, ca = 0f;
        // With the sky visible, an active fog override also clears the background to the fog
        // colour at full opacity.
        if (applyFog && visuals.renderSky) {
            clear = true;
            cr = fr; cg = fg; cb = fb; ca = 1f;
        }
        // This branch never follows the one above, because that one needs the sky visible. A
        // transparent export therefore clears to all zeros, otherwise the sky colour is used at
        // full opacity.
        if (!visuals.renderSky) {
            clear = true;
            if (transparentExport) {
                ca = 0f;
            } else {
                cr = visuals.skyColour[0]; cg = visuals.skyColour[1]; cb = visuals.skyColour[2]; ca = 1f;
            }
        }
        return new FogAndSkyPlan(applyFog, fr, fg, fb, clear, cr, cg, cb, ca);
    }
}
