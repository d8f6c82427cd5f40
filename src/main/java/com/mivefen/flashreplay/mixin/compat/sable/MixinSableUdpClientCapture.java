/*
 * Captures each addressed Sable UDP packet as it reaches the client channel handler. At the head
 * of channelRead0, before Sable processes the packet, the envelope is handed to
 * SableLiveMotionCapture.captureAddressedEnvelope.
 */
package com.mivefen.flashreplay.mixin.compat.sable;

import com.mivefen.flashreplay.compat.sable.SableLiveMotionCapture;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("sable")
@Pseudo
@Mixin(
    targets = "dev.ryanhcode.sable.network.udp.handler.SableUDPChannelHandlerClient",
    remap = false
)
public abstract class MixinSableUdpClientCapture {
    @Inject(
        method = "channelRead0(Lio/netty/channel/ChannelHandlerContext;Ldev/ryanhcode/sable/network/udp/AddressedSableUDPPacket;)V",
        at = @At("HEAD"),
        remap = false,
        require = 0
    )
    private void flashReplay$captureSableDatagram(@Coerce Object context, @Coerce Object addressedPacket, CallbackInfo ci) {
        try {
            // Failures in capture are swallowed, so a broken capture cannot interrupt client
            // packet handling.
            SableLiveMotionCapture.captureAddressedEnvelope(addressedPacket);
        } catch (Throwable ignored) {
        }
    }
}
