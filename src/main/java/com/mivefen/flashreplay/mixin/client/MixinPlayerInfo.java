package com.mivefen.flashreplay.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.client.ReplayClientChromePolicy;

import net.minecraft.client.multiplayer.PlayerInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * During a replay every recorded player's skin is looked up as the local player's is, so skins
 * the recording holds are not swapped for the default one.
 */
@Mixin(PlayerInfo.class)
public abstract class MixinPlayerInfo {
	@ModifyExpressionValue(method = "createSkinLookup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;isLocalPlayer(Ljava/util/UUID;)Z"), require = 0)
	private static boolean flashReplay$replaySkinLookupIsLocal(boolean localPlayer) {
		return ReplayClientChromePolicy.localSkinLookupResult(FlashReplay.isInReplay(), () -> localPlayer);
	}
}
