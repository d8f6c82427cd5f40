package com.mivefen.flashreplay.mixin.playback;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.playback.ReplayCustomPayloadFailurePolicy;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A mod payload that fails while a replay is shown is skipped instead of disconnecting the
 * viewer from the replay server; outside a replay the failure goes on as before.
 */
@Mixin(targets = "net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl")
public abstract class MixinClientCommonPacketListenerImpl {
	@WrapMethod(method = "handleCustomPayload(Lnet/minecraft/network/protocol/common/ClientboundCustomPayloadPacket;)V")
	private void flashReplay$skipFailedReplayPayload(ClientboundCustomPayloadPacket packet, Operation<Void> original) {
		try {
			original.call(packet);
		} catch (Throwable failure) {
			ReplayCustomPayloadFailurePolicy.handleClientboundPayloadFailure(packet.payload().type().id().toString(), failure);
		}
	}
}
