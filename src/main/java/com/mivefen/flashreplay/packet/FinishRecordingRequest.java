/*
 * Carries a session UUID and a final tick count from the server. The UUID is written first and the
 * varInt second, and decode reads them back in that same order.
 */
package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client (recorder side): the server asks the client to finish the active recording.
 *
 * <p>Wire shape (PLAY phase):
 * <pre>
 *   [UUID]   sessionId
 *   [varInt] finalTicks
 * </pre>
 */
public record FinishRecordingRequest(
		UUID sessionId,
		int finalTicks
) implements CustomPacketPayload {

	public static final Type<FinishRecordingRequest> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("finish_recording_request")
	);

	/**
	 * The codec reads from and writes to the plain buffer; it needs no registry access.
	 */
	public static final StreamCodec<FriendlyByteBuf, FinishRecordingRequest> STREAM_CODEC = new FinishRecordingRequestStreamCodec();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static final class FinishRecordingRequestStreamCodec implements StreamCodec<FriendlyByteBuf, FinishRecordingRequest> {

		@Override
		public FinishRecordingRequest decode(FriendlyByteBuf buf) {
			UUID sessionId = buf.readUUID();
			// finalTicks is not validated here. The handler only logs it and does not compare it
			// with the local recording.
			int finalTicks = buf.readVarInt();
			return new FinishRecordingRequest(sessionId, finalTicks);
		}

		@Override
		public void encode(FriendlyByteBuf buf, FinishRecordingRequest value) {
			buf.writeUUID(value.sessionId());
			buf.writeVarInt(value.finalTicks());
		}
	}
}
