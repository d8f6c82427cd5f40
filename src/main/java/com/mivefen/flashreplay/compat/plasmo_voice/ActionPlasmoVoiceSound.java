/*
 * Replays recorded Plasmo Voice frames: handle decodes one voice sound packet from the buffer and
 * hands it, with the export job, to the policy shared with Simple Voice Chat, which sends payloads
 * to players via NeoForge.
 */
package com.mivefen.flashreplay.compat.plasmo_voice;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Replay-dispatch action for Plasmo Voice audio.
 * Decodes a {@link ReplayVoiceChatSound} and dispatches it to players through
 * {@link ReplayVoiceChatPolicy}.
 */
public final class ActionPlasmoVoiceSound implements Action {
    private static final Identifier NAME = FlashReplay.createPublicResourceLocation("action/plasmo_voice_sound/optional");

    /**
     * Only instance, since the constructor is private; the plugin registers it and the recorder
     * tags captured frames with it.
     */
    public static final ActionPlasmoVoiceSound INSTANCE = new ActionPlasmoVoiceSound();

    private ActionPlasmoVoiceSound() {
    }

    @Override
    public Identifier name() {
        return NAME;
    }

    @Override
    public void handle(ReplayServer server, RegistryFriendlyByteBuf buf) {
        // Reads the packet from the buffer's current position, advancing it past this frame.
        ReplayVoiceChatSound packet = ReplayVoiceChatSound.STREAM_CODEC.decode(buf);
        ReplayVoiceChatPolicy.dispatchReplayVoice(
                server,
                FlashReplay.EXPORT_JOB,
                packet,
                (player, payload) -> PacketDistributor.sendToPlayer(player, payload)
        );
    }
}
