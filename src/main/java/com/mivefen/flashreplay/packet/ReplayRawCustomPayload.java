package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Wraps an opaque byte array together with a phase flag. The array is written length-prefixed and
 * followed by the boolean, and decode reads both back in that order.
 */
public record ReplayRawCustomPayload(byte[] packetBytes, boolean configPhase) implements CustomPacketPayload {
	public static final Type<ReplayRawCustomPayload> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("raw_custom_payload")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, ReplayRawCustomPayload> STREAM_CODEC = new ProcessPacketRawStreamCodec();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static class ProcessPacketRawStreamCodec implements StreamCodec<RegistryFriendlyByteBuf, ReplayRawCustomPayload> {

		@Override
		public ReplayRawCustomPayload decode(RegistryFriendlyByteBuf friendlyByteBuf) {
			// With no explicit limit, readByteArray caps the length at the buffer's readable
			// bytes. A declared length larger than what remains therefore fails instead of
			// allocating.
			byte[] packetBytes = friendlyByteBuf.readByteArray();
			boolean configPhase = friendlyByteBuf.readBoolean();
			return new ReplayRawCustomPayload(packetBytes, configPhase);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf friendlyByteBuf, ReplayRawCustomPayload packet) {
			// The record holds the array reference it was given, so changing that array after
			// construction changes what gets encoded.
			friendlyByteBuf.writeByteArray(packet.packetBytes());
			friendlyByteBuf.writeBoolean(packet.configPhase());
		}
	}
}
