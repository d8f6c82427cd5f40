package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Transports a single long, written as the full 8 bytes and read back unchanged. The codec is
 * typed on RegistryFriendlyByteBuf even though the value needs no registry access.
 */
public record ReplaySetBorderLerpStartTime(long time) implements CustomPacketPayload {
	public static final Type<ReplaySetBorderLerpStartTime> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("set_border_lerp_start_time")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, ReplaySetBorderLerpStartTime> STREAM_CODEC = new SetBorderLerpStartTimeCodec();

	public static class SetBorderLerpStartTimeCodec implements StreamCodec<RegistryFriendlyByteBuf, ReplaySetBorderLerpStartTime> {

		@Override
		public ReplaySetBorderLerpStartTime decode(RegistryFriendlyByteBuf friendlyByteBuf) {
			// Reads the same 8 bytes that encode writes with writeLong, so the value round-trips
			// without loss, negative values included.
			long time = friendlyByteBuf.readLong();
			return new ReplaySetBorderLerpStartTime(time);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf friendlyByteBuf, ReplaySetBorderLerpStartTime replaySetBorderLerpStartTime) {
			friendlyByteBuf.writeLong(replaySetBorderLerpStartTime.time);
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
