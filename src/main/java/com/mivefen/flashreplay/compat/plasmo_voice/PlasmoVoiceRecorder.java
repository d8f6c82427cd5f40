package com.mivefen.flashreplay.compat.plasmo_voice;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Capture logic for Plasmo Voice. Builds the matching {@link ReplayVoiceChatSound} variant
 * for each source type and submits it to the replay recorder.
 */
public final class PlasmoVoiceRecorder {
    /**
     * Audible radius (in blocks) given to replayed Plasmo Voice sounds.
     */
    private static final float DEFAULT_VOICE_DISTANCE = 48.0f;

    private PlasmoVoiceRecorder() {
    }

    /**
     * Returns whether voice capture should run at all given the global recorder/config flags,
     * using the policy shared with Simple Voice Chat.
     */
    public static boolean shouldCaptureVoiceChat() {
        return ReplayVoiceChatPolicy.shouldRecordVoice(
                FlashReplay.RECORDER,
                FlashReplay.getConfig().recording.recordVoiceChat
        );
    }

    /**
     * Captures a self-microphone frame as an entity-bound sound of the local player.
     *
     * @param samples PCM samples for one Plasmo Voice frame
     */
    public static void captureSelfMicFrame(short[] samples) {
        // Cheap argument checks run before reading config and recorder state.
        if (samples == null || samples.length == 0) return;
        if (!shouldCaptureVoiceChat()) return;
        // The player is null when no world is loaded, e.g. on the title screen.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        java.util.UUID entity = player.getUUID();
        // Own microphone audio is stored like any remote speaker's, keyed by the local player's
        // UUID.
        ReplayVoiceChatSound packet = buildRemoteEntitySound(entity, samples);
        submitSoundPacket(packet);
    }

    /**
     * Captures a remote entity frame.
     */
    public static void captureRemoteEntityFrame(java.util.UUID playerEntity, short[] samples) {
        if (playerEntity == null || samples == null || samples.length == 0) return;
        if (!shouldCaptureVoiceChat()) return;
        submitSoundPacket(buildRemoteEntitySound(playerEntity, samples));
    }

    /**
     * Captures a proximity ("Locational") audio frame tied to a world position.
     */
    public static void captureRemoteLocationalFrame(java.util.UUID audioId, short[] samples, Vec3 position) {
        if (audioId == null || samples == null || samples.length == 0 || position == null) return;
        if (!shouldCaptureVoiceChat()) return;
        submitSoundPacket(buildRemoteLocationalSound(audioId, samples, position));
    }

    /**
     * Captures a non-positional ("Static") audio frame.
     */
    public static void captureRemoteStaticFrame(java.util.UUID audioId, short[] samples) {
        if (audioId == null || samples == null || samples.length == 0) return;
        if (!shouldCaptureVoiceChat()) return;
        submitSoundPacket(buildRemoteStaticSound(audioId, samples));
    }

    /**
     * Builds an entity-bound sound for the given speaker.
     */
    public static ReplayVoiceChatSound buildRemoteEntitySound(java.util.UUID entity, short[] samples) {
        // The same UUID fills both identifier slots of the entity variant.
        return new ReplayVoiceChatSound.SoundEntity(entity, entity, samples, false, DEFAULT_VOICE_DISTANCE);
    }

    /**
     * Builds a proximity sound for a world-anchored position.
     */
    public static ReplayVoiceChatSound buildRemoteLocationalSound(java.util.UUID audioId, short[] samples, Vec3 position) {
        return new ReplayVoiceChatSound.SoundLocational(audioId, samples, position, DEFAULT_VOICE_DISTANCE);
    }

    /**
     * Builds a non-positional sound.
     */
    public static ReplayVoiceChatSound buildRemoteStaticSound(java.util.UUID audioId, short[] samples) {
        return new ReplayVoiceChatSound.SoundStatic(audioId, samples);
    }

    private static void submitSoundPacket(ReplayVoiceChatSound packet) {
        // Recording happens later on the client thread, with the config flag read again at that
        // point. The samples array is kept by reference, so callers that reuse their buffer must
        // pass a copy, as PlasmoVoiceRemoteCapture does.
        Minecraft.getInstance().submit(() -> {
            ReplayVoiceChatPolicy.submitRecordedVoice(
                    FlashReplay.RECORDER,
                    FlashReplay.getConfig().recording.recordVoiceChat,
                    packet,
                    ActionPlasmoVoiceSound.INSTANCE
            );
        });
    }
}
