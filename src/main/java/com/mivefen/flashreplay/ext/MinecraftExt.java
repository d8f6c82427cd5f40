/*
 * Declares client-side replay hooks for applying keyframes, starting a replay server from opened
 * world storage, a pack repository and a world stem, and controlling the local player's partial
 * tick.
 */
package com.mivefen.flashreplay.ext;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;

public interface MinecraftExt {
	/**
	 * Bundles the playback UUID with the replay path so both travel as one argument.
	 */
	record StartReplayServerInfo(UUID playbackUUID, Path path) {
	}

	void flashReplay$applyKeyframes();

	void flashReplay$startReplayServer(LevelStorageSource.LevelStorageAccess levelSource, PackRepository packRepository, WorldStem worldStem, StartReplayServerInfo startReplayServerInfo);

	/**
	 * The caller passes the partial tick it would otherwise use, as the fallback.
	 */
	float flashReplay$getLocalPlayerPartialTick(float fallbackPartialTick);

	boolean flashReplay$overridingLocalPlayerTimer();
}
