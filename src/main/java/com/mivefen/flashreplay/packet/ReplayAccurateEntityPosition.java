package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The exact position and rotation of the recorded local player for one tick. The same bytes are
 * the body of the {@code action/accurate_player_position_optional} action and the payload the
 * replay server forwards to viewers.
 */
public record ReplayAccurateEntityPosition(int entityId, double x, double y, double z,
		float yaw, float pitch, float headYRot, boolean onGround) implements CustomPacketPayload {
	public static final Type<ReplayAccurateEntityPosition> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("accurate_entity_position")
	);

	public static final StreamCodec<FriendlyByteBuf, ReplayAccurateEntityPosition> STREAM_CODEC = new AccurateEntityPositionStreamCodec();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static class AccurateEntityPositionStreamCodec implements StreamCodec<FriendlyByteBuf, ReplayAccurateEntityPosition> {
		@Override
		public ReplayAccurateEntityPosition decode(FriendlyByteBuf friendlyByteBuf) {
			// Wire order: varint id, three doubles, three floats, boolean.
			return new ReplayAccurateEntityPosition(
					friendlyByteBuf.readVarInt(),
					friendlyByteBuf.readDouble(), friendlyByteBuf.readDouble(), friendlyByteBuf.readDouble(),
					friendlyByteBuf.readFloat(), friendlyByteBuf.readFloat(), friendlyByteBuf.readFloat(),
					friendlyByteBuf.readBoolean());
		}

		@Override
		public void encode(FriendlyByteBuf friendlyByteBuf, ReplayAccurateEntityPosition position) {
			friendlyByteBuf.writeVarInt(position.entityId);
			friendlyByteBuf.writeDouble(position.x);
			friendlyByteBuf.writeDouble(position.y);
			friendlyByteBuf.writeDouble(position.z);
			friendlyByteBuf.writeFloat(position.yaw);
			friendlyByteBuf.writeFloat(position.pitch);
			friendlyByteBuf.writeFloat(position.headYRot);
			friendlyByteBuf.writeBoolean(position.onGround);
		}
	}
}
