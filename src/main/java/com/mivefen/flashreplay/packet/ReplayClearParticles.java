package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Field-less payload identified only by its TYPE. INSTANCE is a shared object that carries no
 * data, so any instance can be sent.
 */
public class ReplayClearParticles implements CustomPacketPayload {
	public static final Type<ReplayClearParticles> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("clear_particles")
	);

	public static final ReplayClearParticles INSTANCE = new ReplayClearParticles();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
