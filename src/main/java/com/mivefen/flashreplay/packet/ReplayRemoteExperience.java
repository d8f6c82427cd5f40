/*
 * Payload with a followed player's experience bar: entity id, bar progress, total points and
 * level, under its own payload type. The stream codec reads the fields in exactly the order it
 * writes them, so decode and encode must change together.
 */
package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Replay server → viewer: the experience bar of the recorded player the viewer follows in first
 * person.
 */
public record ReplayRemoteExperience(int entityId, float progress, int total, int level) implements CustomPacketPayload {
	public static final Type<ReplayRemoteExperience> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("remote_experience")
	);

	public static final StreamCodec<FriendlyByteBuf, ReplayRemoteExperience> STREAM_CODEC = new RemoteExperienceStreamCodec();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static class RemoteExperienceStreamCodec implements StreamCodec<FriendlyByteBuf, ReplayRemoteExperience> {
		@Override
		public ReplayRemoteExperience decode(FriendlyByteBuf friendlyByteBuf) {
			// Wire order is varint id, float progress, varint total, varint level; swapping any
			// read misaligns every later field.
			int entityId = friendlyByteBuf.readVarInt();
			float progress = friendlyByteBuf.readFloat();
			int total = friendlyByteBuf.readVarInt();
			int level = friendlyByteBuf.readVarInt();
			return new ReplayRemoteExperience(entityId, progress, total, level);
		}

		@Override
		public void encode(FriendlyByteBuf friendlyByteBuf, ReplayRemoteExperience remoteExperience) {
			// The integers go out as varints, so small ids and levels take fewer bytes, while a
			// negative value still costs five bytes.
			friendlyByteBuf.writeVarInt(remoteExperience.entityId);
			friendlyByteBuf.writeFloat(remoteExperience.progress);
			friendlyByteBuf.writeVarInt(remoteExperience.total);
			friendlyByteBuf.writeVarInt(remoteExperience.level);
		}
	}
}
