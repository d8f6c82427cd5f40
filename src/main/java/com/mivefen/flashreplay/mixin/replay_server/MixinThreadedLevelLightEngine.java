package com.mivefen.flashreplay.mixin.replay_server;

import com.mivefen.flashreplay.ext.ThreadedLevelLightEngineExt;
import com.mivefen.flashreplay.playback.ReplayLightUpdatePolicy;

import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets replay packet handling queue work on the server light engine after the chunk's light
 * update.
 */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class MixinThreadedLevelLightEngine implements ThreadedLevelLightEngineExt {
	@Shadow
	protected abstract void addTask(int chunkX, int chunkZ, ThreadedLevelLightEngine.TaskType taskType, Runnable task);

	@Override
	public void flashReplay$submitPost(int chunkX, int chunkZ, Runnable task) {
		ReplayLightUpdatePolicy.submitPostUpdate(chunkX, chunkZ, task, this::addTask);
	}
}
