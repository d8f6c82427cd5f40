/*
 * Hooks the boss-bar overlay in two places. Before each boss event packet is applied, a policy may
 * cancel it after checking the overlay's own map of known bars. Before each render, the overlay is
 * skipped for that frame when the current editor state hides boss bars.
 */
package com.mivefen.flashreplay.mixin.client;

import com.mivefen.flashreplay.client.ReplayBossHealthOverlayPolicy;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A replay can start after a boss bar was added, so updates of bars the client never saw are
 * dropped; the editor can also hide boss bars.
 */
@Mixin(BossHealthOverlay.class)
public abstract class MixinBossHealthOverlay {
	/**
	 * The overlay's bars keyed by UUID, passed so the policy can check whether a packet's bar is
	 * known.
	 */
	@Shadow
	@Final
	Map<UUID, LerpingBossEvent> events;

	@Inject(method = "update", at = @At("HEAD"), cancellable = true)
	private void flashReplay$dropMissingBossUpdate(ClientboundBossEventPacket packet, CallbackInfo ci) {
		// Running at HEAD means a cancelled packet never reaches vanilla's lookup of the bar.
		ReplayBossHealthOverlayPolicy.cancelMissingReplayBossUpdate(packet, this.events, ci);
	}

	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void flashReplay$hideBossBars(CallbackInfo ci) {
		// A cancel at HEAD skips drawing every boss bar for this frame.
		ReplayVisualRenderPolicy.cancelBossBarIfHidden(EditorStateManager.getCurrent(), ci::cancel);
	}
}
