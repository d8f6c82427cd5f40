/*
 * Decides how Flash Replay's hooks into other mods (block-entity rendering, Axiom, Bobby and Iris)
 * behave during replay playback, replay UI or export. Most rules come in two forms: a pure query
 * that returns the decision from its arguments, and an apply method that takes the hook's cancel
 * or return-value callback and calls it only when the query says so. When no override applies, the
 * original behaviour runs untouched. Nothing is stored between calls. Iris values travel as
 * FloatOverride, and applyFloatOverride uses its flag to decide whether to replace the return
 * value.
 */
package com.mivefen.flashreplay.compat;

import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.state.EditorState;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.server.IntegratedServer;

import org.jetbrains.annotations.Nullable;

public final class ReplayCompatPolicy {
    private ReplayCompatPolicy() {
    }

    /**
     * Flag plus value; when overrideVanilla is false, applyFloatOverride ignores value. VANILLA is
     * the shared "leave as is" instance, and its 0.0F carries no meaning.
     */
    public record FloatOverride(boolean overrideVanilla, float value) {
        private static final FloatOverride VANILLA = new FloatOverride(false, 0.0F);
    }

    // World name handed to Bobby; metadataProvided is false when the replay has no recorded name.
    public record BobbyWorldNameOverride(boolean overrideVanilla, @Nullable String name, boolean metadataProvided) {
        /**
         * Returned only for null metadata, so applyBobbyWorldNameOverride calls neither consumer
         * and Bobby's own name stands.
         */
        private static final BobbyWorldNameOverride VANILLA = new BobbyWorldNameOverride(false, null, false);
    }

    /**
     * A null editor state counts as "render", so block entities stay visible without one; only an
     * explicit renderBlocks of false hides them.
     */
    public static boolean shouldRenderBlockEntities(@Nullable EditorState editorState) {
        return editorState == null || editorState.replayVisuals.renderBlocks;
    }

    /**
     * cancel is null-checked before the state is looked at, so a null callback fails even when
     * nothing would be cancelled.
     */
    public static void cancelBlockEntitiesIfHidden(@Nullable EditorState editorState, Runnable cancel) {
        Objects.requireNonNull(cancel, "cancel");

        if (!shouldRenderBlockEntities(editorState)) {
            cancel.run();
        }
    }

    /**
     * Returns the playback flag unchanged: a replay-only compat action is cancelled exactly while
     * playback is active.
     */
    public static boolean shouldCancelReplayOnlyCompatAction(boolean replayPlaybackActive) {
        return replayPlaybackActive;
    }

    public static void cancelReplayOnlyCompatAction(boolean replayPlaybackActive, Runnable cancel) {
        Objects.requireNonNull(cancel, "cancel");

        if (shouldCancelReplayOnlyCompatAction(replayPlaybackActive)) {
            cancel.run();
        }
    }

    /**
     * Either condition is enough; for example, replay UI open with no playback gives true.
     */
    public static boolean shouldDisableAxiomEditor(boolean replayUiActive, boolean replayPlaybackActive) {
        return replayUiActive || replayPlaybackActive;
    }

    /**
     * When disabling, runs disableAxiom first and then forces the hooked method's result to false.
     * Otherwise neither callback runs and the original result stands.
     */
    public static void disableAxiomEditorIfReplayOwnsUi(
            boolean replayUiActive,
            boolean replayPlaybackActive,
            Runnable disableAxiom,
            Consumer<Boolean> setReturnValue) {
        Objects.requireNonNull(disableAxiom, "disableAxiom");
        Objects.requireNonNull(setReturnValue, "setReturnValue");

        if (shouldDisableAxiomEditor(replayUiActive, replayPlaybackActive)) {
            disableAxiom.run();
            setReturnValue.accept(false);
        }
    }

    /**
     * Hides a ReplayServer from Bobby's enable check by returning null in its place; any other
     * server, or null, passes through unchanged.
     */
    public static @Nullable IntegratedServer bobbyServerForEnableCheck(@Nullable IntegratedServer server) {
        return server instanceof ReplayServer ? null : server;
    }

    /**
     * Three cases: null metadata gives VANILLA; metadata without a recorded Bobby name gives an
     * override with the fixed fallback name and metadataProvided false; otherwise the recorded
     * name is used with metadataProvided true.
     */
    public static BobbyWorldNameOverride bobbyWorldNameOverride(@Nullable ReplayMetadata metadata) {
        if (metadata == null) {
            return BobbyWorldNameOverride.VANILLA;
        }

        if (metadata.bobbyWorldName == null) {
            return new BobbyWorldNameOverride(true, "unknown_flashreplay", false);
        }

        return new BobbyWorldNameOverride(true, metadata.bobbyWorldName, true);
    }

    /**
     * The name is logged only when it came from metadata, so the fallback name is set silently.
     */
    public static void applyBobbyWorldNameOverride(
            @Nullable ReplayMetadata metadata,
            Consumer<String> setReturnValue,
            Consumer<String> logMetadataName) {
        Objects.requireNonNull(setReturnValue, "setReturnValue");
        Objects.requireNonNull(logMetadataName, "logMetadataName");

        BobbyWorldNameOverride override = bobbyWorldNameOverride(metadata);
        if (override.overrideVanilla()) {
            if (override.metadataProvided()) {
                logMetadataName.accept(override.name());
            }
            setReturnValue.accept(override.name());
        }
    }

    /**
     * During playback Bobby's view distance is forced to 0; otherwise the configured value passes
     * through, e.g. (false, 12) gives 12.
     */
    public static int bobbyViewDistanceOverwrite(boolean replayPlaybackActive, int configuredDistance) {
        return replayPlaybackActive ? 0 : configuredDistance;
    }

    /**
     * The supplier is read only when playback is inactive, so it is never called during playback.
     */
    public static int bobbyViewDistanceOverwrite(boolean replayPlaybackActive, IntSupplier configuredDistance) {
        Objects.requireNonNull(configuredDistance, "configuredDistance");

        return replayPlaybackActive ? 0 : configuredDistance.getAsInt();
    }

    /**
     * shallowCopy is invoked only during playback, and its result replaces the chunk-save return
     * value; otherwise neither callback runs.
     */
    public static <T> void overrideBobbyChunkSaveIfReplay(boolean replayPlaybackActive, Supplier<T> shallowCopy, Consumer<T> setReturnValue) {
        Objects.requireNonNull(shallowCopy, "shallowCopy");
        Objects.requireNonNull(setReturnValue, "setReturnValue");

        if (replayPlaybackActive) {
            setReturnValue.accept(shallowCopy.get());
        }
    }

    /**
     * While exporting, the counter follows replay ticks instead of wall time: currentTick /
     * TICKS_PER_SECOND, e.g. tick 50 at 20 ticks per second gives 2.5.
     */
    public static FloatOverride irisFrameTimeCounter(boolean exporting, double currentTick) {
        return exporting
                ? new FloatOverride(true, (float) (currentTick / SharedConstants.TICKS_PER_SECOND))
                : FloatOverride.VANILLA;
    }

    /**
     * Only a non-null, running job overrides; a stopped job yields VANILLA just like null.
     */
    public static FloatOverride irisFrameTimeCounter(@Nullable ExportJob exportJob) {
        return exportJob != null && exportJob.isRunning()
                ? irisFrameTimeCounter(true, exportJob.getCurrentTickDouble())
                : FloatOverride.VANILLA;
    }

    public static FloatOverride irisLastFrameTime(boolean exporting, int framerate) {
        return irisLastFrameTime(exporting, (double) framerate);
    }

    /**
     * During export the last frame time is 1 / framerate, e.g. 60 fps gives about 0.0167.
     */
    public static FloatOverride irisLastFrameTime(boolean exporting, double framerate) {
        return exporting
                ? new FloatOverride(true, (float) (1.0 / framerate))
                : FloatOverride.VANILLA;
    }

    /**
     * The job's settings are read only when the job is running.
     */
    public static FloatOverride irisLastFrameTime(@Nullable ExportJob exportJob) {
        return exportJob != null && exportJob.isRunning()
                ? irisLastFrameTime(true, exportJob.getSettings().framerate())
                : FloatOverride.VANILLA;
    }

    /**
     * Passes the value on only when overrideVanilla is set; the float is boxed into a Float for
     * the consumer.
     */
    public static void applyFloatOverride(FloatOverride override, Consumer<Float> setReturnValue) {
        Objects.requireNonNull(override, "override");
        Objects.requireNonNull(setReturnValue, "setReturnValue");

        if (override.overrideVanilla()) {
            setReturnValue.accept(override.value());
        }
    }
}
