/*
 * Carries one ReplayEmoteEvent as a replay action. encode writes a varint length and then the
 * event's byte blob. handle reads that back, decodes it and hands the event to the replay server.
 * Only the shared INSTANCE exists, because the constructor is private.
 */
package com.mivefen.flashreplay.compat.emote;

import com.mivefen.flashreplay.FlashReplayResourceLocations;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ActionEmotecraftEmote implements Action {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/emotecraft");
    private static final Identifier NAME =
            FlashReplayResourceLocations.createPublicResourceLocation("emotecraft_emote/optional");
    public static final ActionEmotecraftEmote INSTANCE = new ActionEmotecraftEmote();
    private static final int MAX_BLOB_BYTES = 64 * 1024; // sanity cap

    private ActionEmotecraftEmote() {}

    @Override
    public Identifier name() {
        return NAME;
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        ReplayEmoteEvent event;
        try {
            int len = friendlyByteBuf.readVarInt();
            // A zero, negative or over-64 KiB length drops the action before any array is
            // allocated.
            if (len <= 0 || len > MAX_BLOB_BYTES) {
                return;
            }
            byte[] blob = new byte[len];
            friendlyByteBuf.readBytes(blob);
            event = ReplayEmoteEvent.decode(blob);
        } catch (RuntimeException err) {
            // Short buffers and malformed blobs are logged and swallowed here, so the exception
            // never leaves handle.
            LOG.warn("Emotecraft emote action: failed to decode payload", err);
            return;
        }

        replayServer.handleEmotecraftEmote(event);
    }

    /** Encode the action payload as a length-prefixed blob into the given buffer. */
    public static void encode(RegistryFriendlyByteBuf buf, ReplayEmoteEvent event) {
        byte[] blob = event.encode();
        // The length goes first, matching the varint that handle reads to size its array.
        buf.writeVarInt(blob.length);
        buf.writeBytes(blob);
    }
}
