/*
 * Lets replay playback stop the server tick-rate manager from pushing its tick state to clients.
 * The setter computes the next sync state from the current one, the suppress flag, the frozen flag
 * and the tick rate, and it may push one update at once. A HEAD hook on updateStateToClients then
 * checks that stored state and can cancel later pushes.
 */
package com.mivefen.flashreplay.mixin.playback;

import com.mivefen.flashreplay.ext.ServerTickRateManagerExt;
import com.mivefen.flashreplay.playback.ReplayPlaybackEntityPolicy;

import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.TickRateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerTickRateManager.class)
public abstract class MixinServerTickRateManager extends TickRateManager implements ServerTickRateManagerExt {
	/**
	 * Per-instance sync state that starts active, so vanilla updates flow until the first call to
	 * the setter.
	 */
	@Unique
	private ReplayPlaybackEntityPolicy.ServerTickClientSyncState flashReplay$clientSyncState =
			ReplayPlaybackEntityPolicy.ServerTickClientSyncState.active();

	@Shadow
	protected abstract void updateStateToClients();

	@Override
	public void flashReplay$setSuppressClientUpdates(boolean suppress) {
		// isFrozen and tickrate are inherited TickRateManager fields, read at the moment of the
		// call.
		flashReplay$clientSyncState = ReplayPlaybackEntityPolicy.serverTickClientSyncTransition(
				flashReplay$clientSyncState,
				suppress,
				isFrozen,
				tickrate
		);
		// Runs only after the field is replaced, so the cancel hook below judges this push against
		// the new state rather than the old one.
		if (flashReplay$clientSyncState.updateClients()) {
			updateStateToClients();
		}
	}

	@Inject(method = "updateStateToClients", at = @At("HEAD"), cancellable = true)
	public void flashReplay$cancelSuppressedClientTickUpdates(CallbackInfo info) {
		// The policy receives info::cancel as a callback and decides from the state whether to
		// invoke it.
		ReplayPlaybackEntityPolicy.cancelServerTickClientUpdate(flashReplay$clientSyncState, info::cancel);
	}
}
