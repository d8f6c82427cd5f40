/*
 * Static rules for Simple Voice Chat inside a replay tool: when voice is recorded, relayed to
 * replay viewers or played, and when the voice client's own results are replaced. On the recording
 * side, localMicrophoneSound builds a packet from the local microphone, and submitRecordedVoice
 * writes it through the recorder as an action once shouldRecordVoice allows it. On the playback
 * side, dispatchReplayVoice checks shouldSendReplayVoice and hands the same packet to every replay
 * viewer through a caller-supplied sender. The remaining methods return BooleanOverride values or
 * run callbacks, so hook code can replace or keep the voice chat's original results. Nothing is
 * stored between calls apart from one shared constant.
 */
package com.mivefen.flashreplay.compat.simple_voice_chat;

import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;
import com.mivefen.flashreplay.playback.ReplayPlayer;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.state.EditorState;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongPredicate;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Camera;

import org.jetbrains.annotations.Nullable;

public final class ReplayVoiceChatPolicy {
    /**
     * Not instantiable; every member is static.
     */
    private ReplayVoiceChatPolicy() {
    }

    /**
     * Keeps dispatchReplayVoice independent of how a packet actually reaches a viewer.
     */
    @FunctionalInterface
    public interface ReplayVoiceSender {
        void send(ReplayPlayer replayViewer, ReplayVoiceChatSound soundPacket);
    }

    /**
     * When overrideVanilla is false, applyBooleanOverride leaves the original result alone and
     * value is ignored.
     */
    public record BooleanOverride(boolean overrideVanilla, boolean value) {
        /**
         * Shared no-override instance; its value of false is never applied.
         */
        private static final BooleanOverride VANILLA = new BooleanOverride(false, false);
    }

    /**
     * Returns modId unchanged after the null check, so the voice chat plugin id equals the mod id.
     */
    public static String pluginId(final String modId) {
        return Objects.requireNonNull(modId, "modId");
    }

    public static void registerVoiceAction(final Consumer<Action> registerAction) {
        Objects.requireNonNull(registerAction, "registerAction");
        // Registers the single shared action instance that submitRecordedVoice callers are
        // expected to pass when writing voice data.
        registerAction.accept(ActionSimpleVoiceChatSound.INSTANCE);
    }

    public static void registerVoiceEvents(
        final EventRegistration registration,
        final Consumer<ClientVoicechatInitializationEvent> clientInitialized
    ) {
        Objects.requireNonNull(registration, "registration");
        Objects.requireNonNull(clientInitialized, "clientInitialized");

        // The initialization callback is supplied by the caller. The three received-sound kinds
        // (entity, locational, static) and the outgoing ClientSoundEvent all go to the recorder's
        // handlers.
        registration.registerEvent(ClientVoicechatInitializationEvent.class, clientInitialized);
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, SimpleVoiceChatRecorder::onReceiveEntitySound);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, SimpleVoiceChatRecorder::onReceiveLocationalSound);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, SimpleVoiceChatRecorder::onReceiveStaticSound);
        registration.registerEvent(ClientSoundEvent.class, SimpleVoiceChatRecorder::onSendSound);
    }

    /**
     * The checks run in priority order. Snapshot processing always suppresses voice. A running
     * export ignores fast-forward and pause and depends only on audio export and tick, so tick 0.0
     * gives false while tick 0.5 gives true even when paused. Otherwise, voice is sent only during
     * normal unpaused play.
     */
    public static boolean shouldSendReplayVoice(
        final boolean processingSnapshot,
        final boolean exporting,
        final boolean exportRecordsAudio,
        final double exportTick,
        final boolean fastForwarding,
        final boolean replayPaused
    ) {
        if (processingSnapshot) return false;
        if (exporting) return exportRecordsAudio && exportTick > 0.0;
        return !fastForwarding && !replayPaused;
    }

    public static boolean shouldSendReplayVoice(
        final ReplayServer replayServer,
        @Nullable final ExportJob exportJob
    ) {
        Objects.requireNonNull(replayServer, "replayServer");
        // The && and ternary below dereference exportJob only when exporting is true, which
        // already implies a non-null job.
        final boolean exporting = exportJob != null && exportJob.isRunning();
        return shouldSendReplayVoice(
            replayServer.isProcessingSnapshot,
            exporting,
            exporting && exportJob.getSettings().recordAudio(),
            exporting ? exportJob.getCurrentTickDouble() : 0.0,
            replayServer.fastForwarding,
            replayServer.replayPaused
        );
    }

    public static void dispatchReplayVoice(
        final ReplayServer replayServer,
        @Nullable final ExportJob exportJob,
        final ReplayVoiceChatSound soundPacket,
        final ReplayVoiceSender sender
    ) {
        Objects.requireNonNull(soundPacket, "soundPacket");
        Objects.requireNonNull(sender, "sender");

        // shouldSendReplayVoice performs the null check on replayServer before getReplayViewers is
        // reached.
        if (!shouldSendReplayVoice(replayServer, exportJob)) return;
        for (final var replayViewer : replayServer.getReplayViewers()) {
            // The same packet instance goes to each viewer in turn.
            sender.send(replayViewer, soundPacket);
        }
    }

    public static boolean shouldRecordVoice(
        final boolean recorderAvailable,
        final boolean recorderReady,
        final boolean recordVoiceChat
    ) {
        // All three conditions must hold; a missing recorder alone blocks recording.
        return recorderAvailable && recorderReady && recordVoiceChat;
    }

    public static boolean shouldRecordVoice(@Nullable final Recorder recorder, final boolean recordVoiceChat) {
        return shouldRecordVoice(
            recorder != null,
            recorder != null && recorder.readyToWrite(),
            recordVoiceChat
        );
    }

    @Nullable
    public static ReplayVoiceChatSound localMicrophoneSound(
        @Nullable final UUID ownId,
        final boolean groupActive,
        final short[] samples,
        final boolean whispering,
        final double voiceChatDistance
    ) {
        Objects.requireNonNull(samples, "samples");
        // Without the local player's id no packet can be built, so the caller gets null and should
        // skip recording.
        if (ownId == null) return null;
        // While in a group the sound is stored as static, without a positional entity source.
        if (groupActive) return new ReplayVoiceChatSound.SoundStatic(ownId, samples);
        // The own id fills both of the first two fields. The distance is narrowed from double to
        // float.
        return new ReplayVoiceChatSound.SoundEntity(
            ownId,
            ownId,
            samples,
            whispering,
            (float) voiceChatDistance
        );
    }

    @Nullable
    public static ReplayVoiceChatSound localMicrophoneSound(
        @Nullable final UUID ownId,
        final VoicechatClientApi api,
        final short[] samples,
        final boolean whispering
    ) {
        Objects.requireNonNull(api, "api");
        return localMicrophoneSound(
            ownId,
            api.getGroup() != null,
            samples,
            whispering,
            api.getVoiceChatDistance()
        );
    }

    public static void submitRecordedVoice(
        @Nullable final Recorder recorder,
        final boolean recordVoiceChat,
        final ReplayVoiceChatSound soundPacket,
        final Action action
    ) {
        Objects.requireNonNull(soundPacket, "soundPacket");
        Objects.requireNonNull(action, "action");
        // shouldRecordVoice is false for a null recorder, so the recorder dereference below only
        // happens with a non-null one.
        if (!shouldRecordVoice(recorder, recordVoiceChat)) return;

        // Encoding happens inside the task, when the recorder runs it. startAction and
        // finishAction bracket the encoded packet bytes and must stay in this order.
        recorder.submitCustomTask(writer -> {
            writer.startAction(action);
            ReplayVoiceChatSound.STREAM_CODEC.encode(writer.friendlyByteBuf(), soundPacket);
            writer.finishAction(action);
        });
    }

    public static boolean shouldPlayVoice(
        final UUID source,
        @Nullable final EditorState editorState,
        final boolean voiceClientReady
    ) {
        Objects.requireNonNull(source, "source");
        // A null editor state means nothing plays. A source in either the hidden-during-export set
        // or the mute set is silenced.
        return voiceClientReady
            && editorState != null
            && !editorState.hideDuringExport.contains(source)
            && !editorState.muteVoice.contains(source);
    }

    /**
     * The audio camera wins whenever it is non-null.
     */
    public static <T> T selectAudioCamera(final T original, @Nullable final T audioCamera) {
        return audioCamera == null ? original : audioCamera;
    }

    public static Camera selectAudioCamera(
        @Nullable final EditorState editorState,
        final Supplier<Camera> original
    ) {
        Objects.requireNonNull(original, "original");

        if (editorState != null) {
            final var audioCamera = editorState.getAudioCamera();
            if (audioCamera != null) return audioCamera;
        }
        // The supplier is only evaluated when no audio camera is set, so the original camera is
        // not computed needlessly.
        return original.get();
    }

    public static BooleanOverride playerDisconnectedOverride(final boolean replayPlaybackActive) {
        // During playback the hooked result is forced to false; otherwise the original result
        // stands.
        return replayPlaybackActive ? new BooleanOverride(true, false) : BooleanOverride.VANILLA;
    }

    public static BooleanOverride voiceIconVisibilityOverride(final boolean replayPlaybackActive) {
        // During playback the hooked result is forced to true; otherwise the original result
        // stands.
        return replayPlaybackActive ? new BooleanOverride(true, true) : BooleanOverride.VANILLA;
    }

    public static boolean shouldCancelReplayVoiceHook(final boolean replayPlaybackActive) {
        return replayPlaybackActive;
    }

    public static void cancelReplayVoiceHook(final boolean replayPlaybackActive, final Runnable cancel) {
        Objects.requireNonNull(cancel, "cancel");
        // cancel runs only during replay playback.
        if (shouldCancelReplayVoiceHook(replayPlaybackActive)) {
            cancel.run();
        }
    }

    public static boolean shouldUseExportVoiceContext(
        final boolean exportRunning,
        final boolean recordAudio
    ) {
        return exportRunning && recordAudio;
    }

    public static boolean shouldUseExportVoiceContext(@Nullable final ExportJob exportJob) {
        // A null job yields false without touching its settings.
        return exportJob != null
            && shouldUseExportVoiceContext(exportJob.isRunning(), exportJob.getSettings().recordAudio());
    }

    public static void applyBooleanOverride(
        final BooleanOverride override,
        final Consumer<Boolean> setReturnValue
    ) {
        Objects.requireNonNull(override, "override");
        Objects.requireNonNull(setReturnValue, "setReturnValue");
        // setReturnValue is called only for a real override, so VANILLA leaves the hooked method's
        // own result in place.
        if (override.overrideVanilla()) {
            setReturnValue.accept(override.value());
        }
    }

    public static void applyExportVoiceContext(
        @Nullable final ExportJob exportJob,
        final LongSupplier contextSupplier,
        final LongPredicate setThreadContext,
        final Consumer<Boolean> setReturnValue
    ) {
        Objects.requireNonNull(contextSupplier, "contextSupplier");
        Objects.requireNonNull(setThreadContext, "setThreadContext");
        Objects.requireNonNull(setReturnValue, "setReturnValue");
        // When no export with audio is running, neither the supplier nor setThreadContext is
        // called and no return value is set. Otherwise, the supplied context is applied to the
        // thread and the predicate's boolean becomes the hooked result.
        if (shouldUseExportVoiceContext(exportJob)) {
            setReturnValue.accept(setThreadContext.test(contextSupplier.getAsLong()));
        }
    }
}
