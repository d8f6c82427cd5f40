package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.PacketHelper;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.packet.ReplayAccurateEntityPosition;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

final class ReplayServerPositionUpdate {
	private ReplayServerPositionUpdate() {
	}

	///
	/// One entity's pose as read by [#handleMoveEntities]: absolute position, rotation in degrees,
	/// head yaw and on-ground flag.
	///
	record EntityPose(int id, double x, double y, double z, float yaw, float pitch, float headYaw, boolean onGround) {
	}

	///
	/// The narrow seam [#applyPose] writes through. Passengers are positioned by their vehicle, so
	/// only their rotation is written; the caller picks the branch via [#isPassenger].
	///
	interface PoseTarget {
		boolean isPassenger();

		void rotateInPlace(float yaw, float pitch);

		void moveAndReseatRiders(double x, double y, double z, float yaw, float pitch);

		void writeHeadYaw(float headYaw);

		boolean currentOnGround();

		void writeOnGround(boolean onGround);
	}

	///
	/// Writes a pose through to the target. Head yaw is written unconditionally and on-ground only
	/// on change.
	///
	static void applyPose(EntityPose pose, PoseTarget target) {
		if (target.isPassenger()) {
			target.rotateInPlace(pose.yaw(), pose.pitch());
		} else {
			target.moveAndReseatRiders(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch());
		}
		target.writeHeadYaw(pose.headYaw());
		if (target.currentOnGround() != pose.onGround()) {
			target.writeOnGround(pose.onGround());
		}
	}

	///
	/// Packs an angle in degrees into a byte as `floor(degrees * 256 / 360)`; values outside the
	/// byte range wrap through the cast.
	///
	static byte encodeRotationByte(float angleDegrees) {
		// Example: 90° gives 90*256/360 = 64. 270° gives 192, which the cast wraps to -64.
		return (byte) Mth.floor(angleDegrees * 256.0F / 360.0F);
	}

	private record LiveEntityPose(Entity entity) implements PoseTarget {
		@Override
		public boolean isPassenger() {
			return entity.isPassenger();
		}

		@Override
		public void rotateInPlace(float yaw, float pitch) {
			entity.setYRot(yaw);
			entity.setXRot(pitch);
		}

		@Override
		public void moveAndReseatRiders(double x, double y, double z, float yaw, float pitch) {
			// Riders are reseated after the snap so stacked passengers follow the moved vehicle.
			entity.snapTo(x, y, z, yaw, pitch);
			updatePositionOfPassengers(entity);
		}

		@Override
		public void writeHeadYaw(float headYaw) {
			entity.setYHeadRot(headYaw);
		}

		@Override
		public boolean currentOnGround() {
			return entity.onGround();
		}

		@Override
		public void writeOnGround(boolean onGround) {
			entity.setOnGround(onGround);
		}
	}

	/// Forwards an accurate player position to every replay viewer, or skips it when increased
	/// first-person updates are disabled.
	static void handleAccuratePlayerPosition(ReplayServer self, RegistryFriendlyByteBuf friendlyByteBuf) {
		final FlashReplayConfigV1 config = FlashReplay.getConfig();
		// Moving readerIndex to writerIndex marks the remaining bytes as consumed without decoding
		// them.
		if (config.advanced.disableIncreasedFirstPersonUpdates) {
			//clear the buffer
			friendlyByteBuf.readerIndex(friendlyByteBuf.writerIndex());
		} else {
			final ReplayAccurateEntityPosition packet = ReplayAccurateEntityPosition.STREAM_CODEC.decode(friendlyByteBuf);
			for (var replayViewer : self.getReplayViewers()) {
				PacketDistributor.sendToPlayer(replayViewer, packet);
			}
		}
	}

	/// Applies a batch of entity poses, grouped by dimension, to the server's entities.
	static void handleMoveEntities(ReplayServer self, RegistryFriendlyByteBuf friendlyByteBuf) {
		// Pending entities and configuration are flushed first, so entities from earlier in the
		// stream exist when poses are looked up.
		self.gamePacketHandler.flushPendingEntities();
		self.flashReplay$configurationPacketHandler().flushPendingConfiguration();
		int levelCount = friendlyByteBuf.readVarInt();
		for (int i = 0; i < levelCount; i++) {
			final var dimension = friendlyByteBuf.readResourceKey(Registries.DIMENSION);
			final var level = self.getLevel(dimension);
			IntSet positionUpdateSet = null;
			if (level != null) {
				// The set is only created for loaded levels. It stays null otherwise and is only
				// used under the same level check.
				positionUpdateSet = self.flashReplay$needsPositionUpdate().computeIfAbsent(dimension, k -> new IntOpenHashSet());
			}
			final int count = friendlyByteBuf.readVarInt();
			for (int j = 0; j < count; j++) {
				// The pose is read even when the level or entity is unknown, so the buffer stays
				// aligned on the next entry. Wire order: varint id, three doubles, three floats,
				// boolean.
				final var pose = new EntityPose(
					friendlyByteBuf.readVarInt(),
					friendlyByteBuf.readDouble(), friendlyByteBuf.readDouble(), friendlyByteBuf.readDouble(),
					friendlyByteBuf.readFloat(), friendlyByteBuf.readFloat(), friendlyByteBuf.readFloat(),
					friendlyByteBuf.readBoolean());

				if (level != null) {
					Entity entity = level.getEntity(pose.id());
					if (entity != null) {
						applyPose(pose, new LiveEntityPose(entity));
						// The id is recorded for this dimension in needsPositionUpdate.
						positionUpdateSet.add(pose.id());
					} else if (!self.flashReplay$isFrozen()) {
						// The server doesn't know this entity; teleport it on the clients directly.
						byte yRot = encodeRotationByte(pose.yaw());
						byte xRot = encodeRotationByte(pose.pitch());
						self.getPlayerList().broadcastAll(PacketHelper.createTeleportForUnknown(pose.id(), pose.x(), pose.y(), pose.z(), yRot, xRot, pose.onGround()));
					}
				}
			}
		}
	}

	/// Repositions every rider of the vehicle, recursing through stacked passengers.
	static void updatePositionOfPassengers(final Entity vehicle) {
		// Recursion depth equals the height of the passenger stack.
		for (final Entity passenger : vehicle.getPassengers()) {
			vehicle.positionRider(passenger);
			updatePositionOfPassengers(passenger);
		}
	}
}
