package com.mivefen.flashreplay.compat.simple_voice_chat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Replay-dispatch action for Simple Voice Chat audio.
 * Decodes a {@link ReplayVoiceChatSound} and dispatches it to players through
 * {@link ReplayVoiceChatPolicy}.
 */
public final class ActionSimpleVoiceChatSound implements Action {
    /**
     * The name the replay audio index looks for when it collects voice frames.
     */
    private static final Identifier NAME = FlashReplay.createPublicResourceLocation("action/simple_voice_chat_sound_optional");

    /**
     * Single shared instance; the policy registers it and the recorder tags every captured frame
     * with it.
     */
    public static final ActionSimpleVoiceChatSound INSTANCE = new ActionSimpleVoiceChatSound();

    private ActionSimpleVoiceChatSound() {
    }

    @Override
    public Identifier name() {
        return NAME;
    }

    @Override
    public void handle(ReplayServer server, RegistryFriendlyByteBuf buf) {
        // Each call reads exactly one sound packet; the policy decides which players get it.
        ReplayVoiceChatSound packet = ReplayVoiceChatSound.STREAM_CODEC.decode(buf);
        ReplayVoiceChatPolicy.dispatchReplayVoice(
                server,
                FlashReplay.EXPORT_JOB,
                packet,
                (player, payload) -> PacketDistributor.sendToPlayer(player, payload)
        );
    }
}
