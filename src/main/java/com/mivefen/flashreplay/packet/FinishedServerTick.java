/*
 * Marker payload with no fields: only its TYPE identifies it, and the private constructor makes
 * INSTANCE the only object.
 */
package com.mivefen.flashreplay.packet;

import com.mivefen.flashreplay.FlashReplayResourceLocations;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class FinishedServerTick implements CustomPacketPayload {
	public static final Type<FinishedServerTick> TYPE = new Type<>(
			FlashReplayResourceLocations.createPublicResourceLocation("finished_server_tick")
	);

	public static final FinishedServerTick INSTANCE = new FinishedServerTick();

	private FinishedServerTick() {

	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
