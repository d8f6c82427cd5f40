/*
 * Payload with a followed player's food level and saturation, keyed by entity id, whose codec
 * writes and reads the three fields in one fixed order.
 */
package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Replay server → viewer: food level and saturation of the recorded player the viewer follows in
 * first person.
 */
public record ReplayRemoteFoodData(int entityId, int food, float saturation) implements CustomPacketPayload {
	public static final Type<ReplayRemoteFoodData> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("remote_food_data")
	);

	public static final StreamCodec<FriendlyByteBuf, ReplayRemoteFoodData> STREAM_CODEC = new RemoteFoodDataStreamCodec();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static class RemoteFoodDataStreamCodec implements StreamCodec<FriendlyByteBuf, ReplayRemoteFoodData> {
		@Override
		public ReplayRemoteFoodData decode(FriendlyByteBuf friendlyByteBuf) {
			// Reads mirror encode: varint id, varint food, then float saturation; reading the
			// float first would misparse the rest.
			int entityId = friendlyByteBuf.readVarInt();
			int food = friendlyByteBuf.readVarInt();
			float saturation = friendlyByteBuf.readFloat();
			return new ReplayRemoteFoodData(entityId, food, saturation);
		}

		@Override
		public void encode(FriendlyByteBuf friendlyByteBuf, ReplayRemoteFoodData remoteFoodData) {
			// Food is a varint, so a food level of 20 fits in one byte, while saturation always
			// takes a four-byte float.
			friendlyByteBuf.writeVarInt(remoteFoodData.entityId);
			friendlyByteBuf.writeVarInt(remoteFoodData.food);
			friendlyByteBuf.writeFloat(remoteFoodData.saturation);
		}
	}
}
