package com.mivefen.flashreplay.compat.simple_voice_chat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Capture logic for Simple Voice Chat: the voice chat's client events become
 * {@link ReplayVoiceChatSound} frames written to the active recording.
 */
public final class SimpleVoiceChatRecorder {
    private SimpleVoiceChatRecorder() {
    }

    public static void onReceiveEntitySound(ClientReceiveSoundEvent.EntitySound event) {
        short[] samples = samplesToRecord(event.getRawAudio());
        if (samples == null || event.getId() == null || event.getEntityId() == null) return;
        submit(new ReplayVoiceChatSound.SoundEntity(event.getId(), event.getEntityId(), samples,
                event.isWhispering(), event.getDistance()));
    }

    public static void onReceiveLocationalSound(ClientReceiveSoundEvent.LocationalSound event) {
        short[] samples = samplesToRecord(event.getRawAudio());
        Position position = event.getPosition();
        if (samples == null || event.getId() == null || position == null) return;
        submit(new ReplayVoiceChatSound.SoundLocational(event.getId(), samples,
                new Vec3(position.getX(), position.getY(), position.getZ()), event.getDistance()));
    }

    public static void onReceiveStaticSound(ClientReceiveSoundEvent.StaticSound event) {
        short[] samples = samplesToRecord(event.getRawAudio());
        if (samples == null || event.getId() == null) return;
        submit(new ReplayVoiceChatSound.SoundStatic(event.getId(), samples));
    }

    /**
     * The player's own microphone, stored as the local player's voice: static inside a group,
     * otherwise at the player with the voice chat distance.
     */
    public static void onSendSound(ClientSoundEvent event) {
        short[] samples = samplesToRecord(event.getRawAudio());
        if (samples == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        ReplayVoiceChatSound sound = ReplayVoiceChatPolicy.localMicrophoneSound(
                player == null ? null : player.getUUID(), event.getVoicechat(), samples, event.isWhispering());
        if (sound != null) {
            submit(sound);
        }
    }

    /**
     * A copy of the samples, since the voice chat may reuse its buffer after the event; null when
     * nothing is being recorded or the audio is empty.
     */
    @Nullable
    private static short[] samplesToRecord(@Nullable short[] samples) {
        if (samples == null || samples.length == 0
                || !ReplayVoiceChatPolicy.shouldRecordVoice(FlashReplay.RECORDER, FlashReplay.getConfig().recording.recordVoiceChat)) {
            return null;
        }
        return samples.clone();
    }

    private static void submit(ReplayVoiceChatSound sound) {
        // Voice events arrive on the voice chat's threads; the recorder is fed on the client
        // thread, where the recorder and config flag are checked again.
        Minecraft.getInstance().submit(() -> ReplayVoiceChatPolicy.submitRecordedVoice(
                FlashReplay.RECORDER,
                FlashReplay.getConfig().recording.recordVoiceChat,
                sound,
                ActionSimpleVoiceChatSound.INSTANCE
        ));
    }
}
