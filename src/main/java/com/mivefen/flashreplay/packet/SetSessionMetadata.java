/*
 * Carries a recording session's context (session UUID, server name, world name, recorded player
 * name and a start time in wall-clock milliseconds) as a custom packet payload. The nested codec
 * writes the five fields in a fixed order and reads them back in that same order. The static TYPE
 * id and STREAM_CODEC are the handles other code uses to identify and serialize the payload.
 */
package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetSessionMetadata(UUID sessionId, String serverName, String worldName, String recordedPlayerName,
        long startWallClockMs) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SetSessionMetadata> TYPE = new CustomPacketPayload.Type<>(FlashReplayResourceLocations.createPublicResourceLocation("set_session_metadata"));
    public static final StreamCodec<FriendlyByteBuf, SetSessionMetadata> STREAM_CODEC = new SetSessionMetadataStreamCodec();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static final class SetSessionMetadataStreamCodec implements StreamCodec<FriendlyByteBuf, SetSessionMetadata> {

        @Override
        public SetSessionMetadata decode(FriendlyByteBuf friendlyByteBuf) {
            // Reads must mirror encode exactly (UUID, three UTF strings, then a long); changing
            // the order on one side alone shifts every later field and corrupts the decode.
            UUID sessionId = friendlyByteBuf.readUUID();
            String serverName = friendlyByteBuf.readUtf();
            String worldName = friendlyByteBuf.readUtf();
            String recordedPlayerName = friendlyByteBuf.readUtf();
            long startWallClockMs = friendlyByteBuf.readLong();
            return new SetSessionMetadata(sessionId, serverName, worldName, recordedPlayerName, startWallClockMs);
        }

        @Override
        public void encode(FriendlyByteBuf friendlyByteBuf, SetSessionMetadata payload) {
            friendlyByteBuf.writeUUID(payload.sessionId());
            friendlyByteBuf.writeUtf(payload.serverName());
            friendlyByteBuf.writeUtf(payload.worldName());
            friendlyByteBuf.writeUtf(payload.recordedPlayerName());
            // Written as a fixed 8-byte long rather than a VarLong, so the timestamp always costs
            // eight bytes.
            friendlyByteBuf.writeLong(payload.startWallClockMs());
        }
    }
}
