/*
 * Carries a request to start recording, identifying the session by UUID and name and giving an
 * estimated duration in ticks, as a custom packet payload. Its nested codec writes and reads the
 * fields in one shared order, with the duration as a VarInt.
 */
package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StartRecordingRequest(UUID sessionId, String sessionName,
        int estimatedDurationTicks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StartRecordingRequest> TYPE = new CustomPacketPayload.Type<>(FlashReplayResourceLocations.createPublicResourceLocation("start_recording_request"));
    public static final StreamCodec<FriendlyByteBuf, StartRecordingRequest> STREAM_CODEC = new StartRecordingRequestStreamCodec();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static final class StartRecordingRequestStreamCodec implements StreamCodec<FriendlyByteBuf, StartRecordingRequest> {

        @Override
        public StartRecordingRequest decode(FriendlyByteBuf friendlyByteBuf) {
            // Field order here must match encode: UUID, UTF name, then VarInt duration.
            UUID sessionId = friendlyByteBuf.readUUID();
            String sessionName = friendlyByteBuf.readUtf();
            int estimatedDurationTicks = friendlyByteBuf.readVarInt();
            return new StartRecordingRequest(sessionId, sessionName, estimatedDurationTicks);
        }

        @Override
        public void encode(FriendlyByteBuf friendlyByteBuf, StartRecordingRequest payload) {
            friendlyByteBuf.writeUUID(payload.sessionId());
            friendlyByteBuf.writeUtf(payload.sessionName());
            // VarInt keeps small tick counts short; for example, 1200 ticks takes two bytes, while
            // a negative value always takes five.
            friendlyByteBuf.writeVarInt(payload.estimatedDurationTicks());
        }
    }
}
