/*
 * Captures Sable UDP packets that the server sends locally. The hook receives the packet returned
 * by SableUDPPacketType.create inside sendUDPPacketLocal and passes it to
 * SableLiveMotionCapture.capturePayload. It then returns the same object, so Sable's own dispatch
 * carries on with it.
 */
package com.mivefen.flashreplay.mixin.compat.sable;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mivefen.flashreplay.compat.sable.SableLiveMotionCapture;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import dev.ryanhcode.sable.network.udp.SableUDPPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@IfModLoaded("sable")
@Pseudo
@Mixin(
    targets = "dev.ryanhcode.sable.network.udp.SableUDPServer",
    remap = false
)
public abstract class MixinSableLocalDispatchCapture {
    @ModifyExpressionValue(
        method = "sendUDPPacketLocal(Ldev/ryanhcode/sable/network/udp/SableUDPPacket;)V",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/network/udp/SableUDPPacketType;create(Lnet/minecraft/network/RegistryFriendlyByteBuf;)Ldev/ryanhcode/sable/network/udp/SableUDPPacket;"
        ),
        remap = false,
        require = 0
    )
    private SableUDPPacket flashReplay$captureSerializedLocalPacket(SableUDPPacket packet) {
        // Any Throwable from capture is swallowed, so a capture failure cannot stop Sable from
        // sending the packet locally.
        try {
            // Capture the packet created for local dispatch, which does not pass through the datagram handler.
            SableLiveMotionCapture.capturePayload(packet);
        } catch (Throwable ignored) {
        }
        // ModifyExpressionValue replaces the create call's result with whatever this method
        // returns, so the original packet must be returned unchanged.
        return packet;
    }
}
