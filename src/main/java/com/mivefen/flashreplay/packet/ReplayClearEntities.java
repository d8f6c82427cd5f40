package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Field-less payload identified only by its TYPE. INSTANCE is a shared object that carries no
 * data, so any instance can be sent.
 */
public class ReplayClearEntities implements CustomPacketPayload {
	public static final Type<ReplayClearEntities> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("clear_entities")
	);

	public static final ReplayClearEntities INSTANCE = new ReplayClearEntities();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
