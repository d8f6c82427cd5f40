package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Field-less payload identified only by its TYPE. INSTANCE is a shared object that carries no
 * data, so any instance can be sent.
 */
public class ReplayInstantlyLerp implements CustomPacketPayload {
	public static final Type<ReplayInstantlyLerp> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("instantly_lerp")
	);

	public static final ReplayInstantlyLerp INSTANCE = new ReplayInstantlyLerp();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
