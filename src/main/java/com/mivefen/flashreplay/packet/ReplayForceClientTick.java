package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Field-less payload identified only by its TYPE. INSTANCE is a shared object with no data, so any
 * instance serves equally well to send.
 */
public class ReplayForceClientTick implements CustomPacketPayload {
	public static final Type<ReplayForceClientTick> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("force_client_tick")
	);

	public static final ReplayForceClientTick INSTANCE = new ReplayForceClientTick();

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
