/*
 * Gives each server level one ReplayServerLevelState and forwards every ServerLevelExt method to
 * it. The state holds the seed hash, the set of chunks marked sendable, the set of resident
 * (pinned) chunks and the entity-spawning switch. Chunk positions come in as packed longs and go
 * to the state unchanged. The one injection reads the same state at the head of addFreshEntity and
 * can refuse an entity before vanilla adds it.
 */
package com.mivefen.flashreplay.mixin.replay_server;

import com.mivefen.flashreplay.ext.ServerLevelExt;
import com.mivefen.flashreplay.playback.ReplayServerLevelState;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Per-level replay state on the server level: the seed hash, the sendable and resident chunk sets,
 * and the gate on fresh entities while the replay spawns none of its own.
 */
@Mixin(ServerLevel.class)
public abstract class MixinServerLevel implements ServerLevelExt {
	/**
	 * There is one state per level instance, created with the level and final, so every accessor
	 * below and the addFreshEntity gate read and write the same sets.
	 */
	@Unique
	private final ReplayServerLevelState flashReplay$replayState = new ReplayServerLevelState();

	@Override
	public void flashReplay$setSeedHash(long seedHash) {
		flashReplay$replayState.setSeedHash(seedHash);
	}

	@Override
	public long flashReplay$getSeedHash() {
		return flashReplay$replayState.seedHash();
	}

	@Override
	public boolean flashReplay$shouldSendChunk(long chunkPos) {
		// This answers from the set kept by the mark, unmark and clear methods below. The rule for
		// a chunk that was never marked lives in the state.
		return flashReplay$replayState.shouldSendChunk(chunkPos);
	}

	@Override
	public void flashReplay$markChunkAsSendable(long chunkPos) {
		flashReplay$replayState.markChunkAsSendable(chunkPos);
	}

	@Override
	public void flashReplay$unmarkChunkAsSendable(long chunkPos) {
		flashReplay$replayState.unmarkChunkAsSendable(chunkPos);
	}

	@Override
	public void flashReplay$clearSendableChunks() {
		flashReplay$replayState.clearSendableChunks();
	}

	@Override
	public LongSet flashReplay$getSendableChunksSnapshot() {
		return flashReplay$replayState.sendableChunksSnapshot();
	}

	@Override
	public void flashReplay$pinResidentChunk(long chunkPos) {
		// Pins go to the resident set through their own calls, apart from the sendable mark and
		// unmark methods above.
		flashReplay$replayState.pinResidentChunk(chunkPos);
	}

	@Override
	public void flashReplay$unpinResidentChunk(long chunkPos) {
		flashReplay$replayState.unpinResidentChunk(chunkPos);
	}

	@Override
	public void flashReplay$clearResidentChunks() {
		flashReplay$replayState.clearResidentChunks();
	}

	@Override
	public LongSet flashReplay$getResidentChunksSnapshot() {
		return flashReplay$replayState.residentChunksSnapshot();
	}

	@Override
	public int flashReplay$getResidentChunkCount() {
		return flashReplay$replayState.residentChunkCount();
	}

	@Override
	public void flashReplay$setCanSpawnEntities(boolean canSpawnEntities) {
		// This is the flag shouldAcceptFreshEntity consults at the head of addFreshEntity.
		flashReplay$replayState.setEntitySpawningAllowed(canSpawnEntities);
	}

	/**
	 * While spawning is off, only players and replay puppets enter the level; the replay adds its
	 * recorded entities with spawning switched on.
	 */
	@Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
	private void flashReplay$gateFreshEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
		if (!flashReplay$replayState.shouldAcceptFreshEntity(entity)) {
			// Returning false cancels vanilla's body and tells the caller the entity was not
			// added. An accepted entity falls through to vanilla unchanged.
			cir.setReturnValue(false);
		}
	}
}
