/*
 * Replaces the experience progress that the contextual experience bar reads from the local player
 * with the spectated player's value. The bar's fill then follows the camera player during a
 * replay.
 */
package com.mivefen.flashreplay.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The experience bar reads the live player's progress; during a replay it shows the camera
 * player's.
 */
@Mixin(targets = "net.minecraft.client.gui.contextualbar.ExperienceBarRenderer")
public abstract class MixinExperienceBarRenderer {
	/**
	 * With require = 0, a missing field read leaves the vanilla bar as it is.
	 */
	@ModifyExpressionValue(method = "renderBackground",
			at = @At(value = "FIELD", target = "Lnet/minecraft/client/player/LocalPlayer;experienceProgress:F"),
			require = 0)
	private float flashReplay$cameraExperienceProgress(float original) {
		AbstractClientPlayer camera = FlashReplay.getSpectatedPlayer();
		// The spectated player is read once, so the null flag and the progress come from the same
		// player; vanilla's value is passed as a supplier for the policy to fall back on.
		return ReplayVisualRenderPolicy.cameraFloatValue(FlashReplay.isInReplay(), camera != null, camera == null ? 0.0F : camera.experienceProgress, () -> original);
	}
}
