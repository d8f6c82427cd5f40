package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Carries an entity id, a slot index and an item stack. The stack uses ItemStack's optional codec,
 * which needs registry access and so requires a RegistryFriendlyByteBuf.
 */
public record ReplayRemoteSetSlot(int entityId, int slot, ItemStack itemStack) implements CustomPacketPayload {
	public static final Type<ReplayRemoteSetSlot> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("remote_set_slot")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, ReplayRemoteSetSlot> STREAM_CODEC = new RemoteSetSlotStreamCodec();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static class RemoteSetSlotStreamCodec implements StreamCodec<RegistryFriendlyByteBuf, ReplayRemoteSetSlot> {

		@Override
		public ReplayRemoteSetSlot decode(RegistryFriendlyByteBuf friendlyByteBuf) {
			int entityId = friendlyByteBuf.readVarInt();
			// Read as unsigned, so any value from 0 to 255 is accepted. Unlike the hotbar packet,
			// no range check is applied.
			int slot = friendlyByteBuf.readUnsignedByte();
			// OPTIONAL_STREAM_CODEC also accepts an empty stack, so clearing a slot can be
			// encoded.
			ItemStack itemStack = ItemStack.OPTIONAL_STREAM_CODEC.decode(friendlyByteBuf);
			return new ReplayRemoteSetSlot(entityId, slot, itemStack);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf friendlyByteBuf, ReplayRemoteSetSlot remoteSetSlot) {
			friendlyByteBuf.writeVarInt(remoteSetSlot.entityId);
			// Only the low 8 bits reach the wire, so a slot of 300 would decode as 44.
			friendlyByteBuf.writeByte(remoteSetSlot.slot);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(friendlyByteBuf, remoteSetSlot.itemStack);
		}
	}
}
