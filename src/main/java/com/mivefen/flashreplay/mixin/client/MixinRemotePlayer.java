package com.mivefen.flashreplay.mixin.client;

import com.mivefen.flashreplay.ext.RemotePlayerExt;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remote players keep the hand bob a local player has, so a spectated player's first-person
 * hands sway behind its view as the local player's do.
 */
@Mixin(RemotePlayer.class)
public abstract class MixinRemotePlayer implements RemotePlayerExt {
	@Unique
	private float flashReplay$xBob;
	@Unique
	private float flashReplay$xBobO;
	@Unique
	private float flashReplay$yBob;
	@Unique
	private float flashReplay$yBobO;

	/**
	 * The bob follows the view rotation halfway each tick.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void flashReplay$tickBob(CallbackInfo ci) {
		RemotePlayer self = (RemotePlayer) (Object) this;
		flashReplay$xBobO = flashReplay$xBob;
		flashReplay$yBobO = flashReplay$yBob;
		flashReplay$xBob += (self.getXRot() - flashReplay$xBob) * 0.5F;
		flashReplay$yBob += (self.getYRot() - flashReplay$yBob) * 0.5F;
	}

	@Override
	public float flashReplay$getXBob(float pt) {
		return Mth.lerp(pt, flashReplay$xBobO, flashReplay$xBob);
	}

	@Override
	public float flashReplay$getYBob(float pt) {
		return Mth.lerp(pt, flashReplay$yBobO, flashReplay$yBob);
	}
}
