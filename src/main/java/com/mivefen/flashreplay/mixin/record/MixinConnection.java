/*
 * Connects the vanilla Connection to replay recording and to outgoing packet filtering. A static
 * HEAD hook on genericsFtw, where a received packet is dispatched to its listener, passes each
 * packet and listener to the capture policy along with the current recorder. Separately, a
 * per-connection flag set through ConnectionExt makes the send hook cancel any packet that the
 * capture policy marks as a filtered replay packet.
 */
package com.mivefen.flashreplay.mixin.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.capture.RecordedClientCapturePolicy;
import com.mivefen.flashreplay.ext.ConnectionExt;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public class MixinConnection implements ConnectionExt {
	/**
	 * Defaults to false. Only flashReplay$setFilterUnnecessaryPackets sets it, and nothing here
	 * resets it.
	 */
	@Unique
	private boolean flashReplay$dropReplayNoisePackets;

	@Override
	public void flashReplay$setFilterUnnecessaryPackets() {
		// Mark this connection so filtered replay packets are dropped when sent.
		flashReplay$dropReplayNoisePackets = true;
	}

	/**
	 * Static because genericsFtw is static, so it cannot see any connection's filter flag.
	 */
	@Inject(method = "genericsFtw", at = @At("HEAD"))
	private static void flashReplay$captureReceivedPacket(
			Packet<?> packet,
			PacketListener listener,
			CallbackInfo info
	) {
		RecordedClientCapturePolicy.captureReceivedPacket(FlashReplay.RECORDER, packet, listener);
	}

	/**
	 * Targets only the send overload that takes a packet, a nullable listener and a flush flag,
	 * named by its full descriptor.
	 */
	@Inject(
			method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;Z)V",
			at = @At("HEAD"),
			cancellable = true
	)
	private void flashReplay$cancelFilteredReplayPacketSend(
			Packet<?> packet,
			@Nullable ChannelFutureListener listener,
			boolean flush,
			CallbackInfo info
	) {
		flashReplay$cancelFilteredReplayPacket(packet, info);
	}

	@Unique
	private void flashReplay$cancelFilteredReplayPacket(Packet<?> packet, CallbackInfo info) {
		if (RecordedClientCapturePolicy.shouldDropFilteredReplayPacket(flashReplay$dropReplayNoisePackets, packet)) {
			// Cancelling at HEAD means the packet is never written and the passed listener is
			// never attached.
			info.cancel();
		}
	}
}
