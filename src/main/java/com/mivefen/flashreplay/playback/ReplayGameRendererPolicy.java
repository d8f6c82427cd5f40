/*
 * Decision helpers for GameRenderer hooks during replay. Each takes replay or export flags and
 * either returns a value or runs a supplied callback, so a hook only has to pass its state in.
 * Every callback or supplier parameter is null-checked first, so a null one throws
 * NullPointerException even when the branch would not use it. No method holds state.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.state.EditorState;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/** Branch policy for {@code GameRenderer} hooks during replay. */
public final class ReplayGameRendererPolicy {

    private ReplayGameRendererPolicy() {}

    /**
     * The live setting is consulted only when neither the replay UI nor an export is active,
     * because the && short-circuits.
     */
    public static boolean pauseOnLostFocus(
            boolean replayUiActive,
            boolean exportActive,
            BooleanSupplier livePauseOnLostFocus) {
        Objects.requireNonNull(livePauseOnLostFocus, "livePauseOnLostFocus");
        return !replayUiActive && !exportActive && livePauseOnLostFocus.getAsBoolean();
    }

    public static void cancelGuiWhenExportHidesGui(
            boolean exportActive,
            boolean exportHidesGui,
            Runnable cancelRender) {
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (exportActive && exportHidesGui) {
            cancelRender.run();
        }
    }

    /**
     * Reads the spectated player's game mode from its player info. A player without player info
     * gives a null mode, which the other overload turns into SURVIVAL.
     */
    public static GameType playerModeForHandRender(
            @Nullable AbstractClientPlayer spectatingPlayer,
            Supplier<GameType> livePlayerMode) {
        Objects.requireNonNull(livePlayerMode, "livePlayerMode");
        GameType spectatedMode = null;
        if (spectatingPlayer != null && spectatingPlayer.getPlayerInfo() != null) {
            spectatedMode = spectatingPlayer.getPlayerInfo().getGameMode();
        }
        return playerModeForHandRender(
                spectatingPlayer != null,
                spectatedMode,
                livePlayerMode);
    }

    /**
     * With no spectated player, the live mode is used. With one, its mode is used, falling back to
     * SURVIVAL when that mode is null.
     */
    public static GameType playerModeForHandRender(
            boolean hasSpectatingPlayer,
            @Nullable GameType spectatedMode,
            Supplier<GameType> livePlayerMode) {
        Objects.requireNonNull(livePlayerMode, "livePlayerMode");
        if (!hasSpectatingPlayer) {
            return livePlayerMode.get();
        }
        return spectatedMode == null ? GameType.SURVIVAL : spectatedMode;
    }

    /**
     * A frozen camera entity renders hands at partial tick 1.0, the full end of the tick, instead
     * of the frame's value.
     */
    public static float partialTickForSpectatorHands(
            boolean cameraEntityFrozen,
            float framePartialTick) {
        return cameraEntityFrozen ? 1.0f : framePartialTick;
    }

    public static float partialTickForCameraSetup(
            boolean replayActive,
            float replayLocalPlayerPartialTick,
            float framePartialTick) {
        return replayActive ? replayLocalPlayerPartialTick : framePartialTick;
    }

    /**
     * The resolver receives the frame partial tick widened to double, and its result is narrowed
     * back to float.
     */
    public static float partialTickForCameraSetup(
            boolean replayActive,
            float framePartialTick,
            DoubleUnaryOperator replayPartialTickResolver) {
        Objects.requireNonNull(replayPartialTickResolver, "replayPartialTickResolver");
        if (!replayActive) {
            return framePartialTick;
        }
        return (float) replayPartialTickResolver.applyAsDouble(framePartialTick);
    }

    public static void setNightVisionScaleIfOverridden(
            @Nullable EditorState editorState,
            Consumer<Float> setNightVisionScale) {
        Objects.requireNonNull(setNightVisionScale, "setNightVisionScale");
        // The scale is set to 1.0 only when the editor state exists and overrides night vision;
        // otherwise the callback is not called.
        if (editorState != null && editorState.replayVisuals.overrideNightVision) {
            setNightVisionScale.accept(1.0f);
        }
    }

    public static void cancelScreenshotIfInReplay(
            boolean replayActive,
            Runnable cancelScreenshot) {
        Objects.requireNonNull(cancelScreenshot, "cancelScreenshot");
        if (replayActive) {
            cancelScreenshot.run();
        }
    }

    /**
     * This only ever hides the outline; when the three conditions do not all hold, the callback is
     * not called and the previous value stands.
     */
    public static void setBlockOutlineVisibility(
            boolean replayActive,
            boolean cameraIsLocalPlayer,
            boolean cameraSpectator,
            Consumer<Boolean> setShouldRenderBlockOutline) {
        Objects.requireNonNull(setShouldRenderBlockOutline, "setShouldRenderBlockOutline");
        if (replayActive && cameraIsLocalPlayer && cameraSpectator) {
            setShouldRenderBlockOutline.accept(false);
        }
    }

    /**
     * Nothing is set outside replay. When the FOV setting is not used, a fixed 70 is applied.
     * Otherwise the override amount is applied when enabled, else the options value, so optionsFov
     * 90 with no override gives 90.0.
     */
    public static void setReplayFov(
            boolean replayActive,
            boolean useFovSetting,
            @Nullable EditorState editorState,
            int optionsFov,
            Consumer<Double> setFov) {
        Objects.requireNonNull(setFov, "setFov");
        if (!replayActive) {
            return;
        }
        if (!useFovSetting) {
            setFov.accept(70.0);
            return;
        }
        if (editorState != null && editorState.replayVisuals.overrideFov) {
            setFov.accept((double) editorState.replayVisuals.overrideFovAmount);
        } else {
            setFov.accept((double) optionsFov);
        }
    }

    /**
     * Adapts a float consumer by wrapping it in a Double consumer, so both overloads share one
     * decision path.
     */
    public static void setReplayFovFloat(
            boolean replayActive,
            boolean useFovSetting,
            @Nullable EditorState editorState,
            int optionsFov,
            Consumer<Float> setFov) {
        Objects.requireNonNull(setFov, "setFov");
        setReplayFov(
                replayActive,
                useFovSetting,
                editorState,
                optionsFov,
                value -> setFov.accept(value.floatValue()));
    }
}
