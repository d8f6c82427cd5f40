package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Pairs an entity id, sent as a varInt, with a hotbar slot index sent as one byte. Only the decode
 * side enforces the 0–8 range; encode writes whatever slot it is given.
 */
public record ReplayRemoteSelectHotbarSlot(int entityId, int slot) implements CustomPacketPayload {
	public static final Type<ReplayRemoteSelectHotbarSlot> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("remote_select_hotbar_slot")
	);

	public static final StreamCodec<FriendlyByteBuf, ReplayRemoteSelectHotbarSlot> STREAM_CODEC = new RemoteSelectHotbarSlotStreamCodec();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static class RemoteSelectHotbarSlotStreamCodec implements StreamCodec<FriendlyByteBuf, ReplayRemoteSelectHotbarSlot> {
		@Override
		public ReplayRemoteSelectHotbarSlot decode(FriendlyByteBuf friendlyByteBuf) {
			int entityId = friendlyByteBuf.readVarInt();
			// readByte is signed, so a wire byte of 200 comes back as -56 and fails the range
			// check below. Only values 0 through 8 get through.
			int slot = friendlyByteBuf.readByte();

			// hotbar has 9 slots
			if (slot < 0 || slot >= 9) {
				throw new DecoderException("invalid hotbar slot: " + slot);
			}

			return new ReplayRemoteSelectHotbarSlot(entityId, slot);
		}

		@Override
		public void encode(FriendlyByteBuf friendlyByteBuf, ReplayRemoteSelectHotbarSlot remoteHotbarSlot) {
			friendlyByteBuf.writeVarInt(remoteHotbarSlot.entityId);
			// writeByte keeps only the low 8 bits of slot. A slot outside 0–8 is therefore
			// rejected only when the packet is decoded.
			friendlyByteBuf.writeByte(remoteHotbarSlot.slot);
		}
	}
}
