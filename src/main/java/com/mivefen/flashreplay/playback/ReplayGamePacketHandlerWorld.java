/*
 * Mirrors recorded clientbound world packets into the replay server's ServerLevel and pushes the
 * results to replay viewers. A chunk packet installs block data and then light. Light goes into
 * Starlight nibble arrays when that mod is loaded, and otherwise through the vanilla light
 * engine's queue plus a post task. The chunk is then pinned and queued for each viewer that should
 * see it. Time, spawn, tag, map, biome, particle and level-event packets change server state or
 * rebroadcast, and some also pass the packet on through self.forward. The plan* helpers are
 * side-effect-free decisions used by the handlers.
 */
package com.mivefen.flashreplay.playback;

import ca.spottedleaf.starlight.common.chunk.ExtendedChunk;
import ca.spottedleaf.starlight.common.light.SWMRNibbleArray;
import ca.spottedleaf.starlight.common.light.StarLightEngine;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ChunkMapExt;
import com.mivefen.flashreplay.ext.ServerLevelExt;
import com.mivefen.flashreplay.ext.ThreadedLevelLightEngineExt;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.fml.ModList;

/** Handlers for decoded clientbound world packets during replay playback. */
final class ReplayGamePacketHandlerWorld {
    /**
     * Picks between sending a level event to every player and sending it only to players near its
     * position.
     */
    enum LevelEventRoute {
        BROADCAST_ALL,
        BROADCAST_AT_POSITION
    }

    /**
     * Values written into every level by handleSetTime.
     */
    record TimeUpdate(long gameTime, long dayTime, boolean updateDaylightCycle) {}

    private ReplayGamePacketHandlerWorld() {}

    static LevelEventRoute planLevelEventRoute(boolean globalEvent) {
        return globalEvent ? LevelEventRoute.BROADCAST_ALL : LevelEventRoute.BROADCAST_AT_POSITION;
    }

    /**
     * Decodes a day time where the sign carries the daylight-cycle flag. For example, -6000
     * becomes dayTime 6000 with the cycle stopped, while 6000 or 0 keeps the cycle advancing.
     */
    static TimeUpdate planTimeUpdate(long gameTime, long rawDayTime) {
        if (rawDayTime < 0L) {
            return new TimeUpdate(gameTime, -rawDayTime, false);
        }
        return new TimeUpdate(gameTime, rawDayTime, true);
    }

    /**
     * Pass-through overload for packets that carry the flag separately. handleSetTime uses this
     * one, not the sign-decoding form.
     */
    static TimeUpdate planTimeUpdate(
            long gameTime, long dayTime, boolean updateDaylightCycle) {
        return new TimeUpdate(gameTime, dayTime, updateDaylightCycle);
    }

    /**
     * The packet is forwarded even when there is no level; the local map state is updated only
     * when a level exists.
     */
    static void handleMapItemData(
            ReplayGamePacketHandler self, ClientboundMapItemDataPacket packet) {
        self.forward(packet);
        ServerLevel level = self.level();
        if (level == null) {
            return;
        }
        MapItemSavedData mapItemSavedData = level.getMapData(packet.mapId());
        // A missing map is created client-style from the packet's scale and lock flag, so
        // applyToMap always has a target.
        if (mapItemSavedData == null) {
            mapItemSavedData = MapItemSavedData.createForClient(
                    packet.scale(), packet.locked(), level.dimension());
            level.setMapData(packet.mapId(), mapItemSavedData);
        }
        // The snapshot hook sees the packet before its changes are applied to the map data.
        self.handleMapDataSnapshot(packet, level.dimension());
        packet.applyToMap(mapItemSavedData);
    }

    /**
     * Requires self.level() to be non-null, since it is dereferenced without a check.
     */
    static void handleLevelChunkWithLight(ReplayGamePacketHandler self,
            ClientboundLevelChunkWithLightPacket packet) {
        int x = packet.getX();
        int z = packet.getZ();
        LevelLightEngine levelLightEngine = self.level().getChunkSource().getLightEngine();
        LevelChunk chunk = self.level().getChunkSource().getChunkNow(x, z);
        // A chunk that is not loaded yet is inserted through the chunk map extension, so the chunk
        // is non-null from here on.
        if (chunk == null) {
            chunk = ((ChunkMapExt) self.level().getChunkSource().chunkMap).flashReplay$insertReplayChunkFull(x, z);
        }
        ClientboundLevelChunkPacketData chunkData = packet.getChunkData();
        chunk.replaceWithPacketData(chunkData.getReadBuffer(), chunkData.getHeightmaps(),
                chunkData.getBlockEntitiesTagsConsumer(x, z));
        ClientboundLightUpdatePacketData lightData = packet.getLightData();
        // With Starlight present, light is written straight into the chunk's nibble arrays instead
        // of the vanilla engine queue. The chunk is flagged light-incorrect during the swap and
        // correct afterwards, even if extraction threw.
        if (ModList.get().isLoaded("starlight")) {
            chunk.setLightCorrect(false);
            try {
                // Block and sky get separate arrays. Sections not named in either mask keep the
                // filled-empty values these start with.
                SWMRNibbleArray[] blockNibbles = StarLightEngine.getFilledEmptyLight(self.level());
                SWMRNibbleArray[] skyNibbles = StarLightEngine.getFilledEmptyLight(self.level());
                extractStarlightData(levelLightEngine, lightData.getBlockYMask(), lightData.getEmptyBlockYMask(),
                        lightData.getBlockUpdates().iterator(), blockNibbles);
                extractStarlightData(levelLightEngine, lightData.getSkyYMask(), lightData.getEmptySkyYMask(),
                        lightData.getSkyUpdates().iterator(), skyNibbles);
                ((ExtendedChunk) chunk).setBlockNibbles(blockNibbles);
                ((ExtendedChunk) chunk).setSkyNibbles(skyNibbles);
            } catch (Exception e) {
                FlashReplay.LOGGER.error("Error while setting starlight light data", e);
            }
            chunk.setLightCorrect(true);
        } else {
            applyLightData(self, levelLightEngine, x, z, lightData);
        }
        ChunkPos chunkPos = chunk.getPos();
        if (self.level().getChunkSource().chunkMap instanceof ChunkMapExt chunkMapExt) {
            chunkMapExt.flashReplay$retainReplayChunk(chunkPos.toLong());
        }
        // The chunk is pinned and marked sendable by its packed ChunkPos long before any viewer is
        // told to fetch it.
        ServerLevelExt levelExt = (ServerLevelExt) self.level();
        levelExt.flashReplay$pinResidentChunk(chunkPos.toLong());
        levelExt.flashReplay$markChunkAsSendable(chunkPos.toLong());
        // Only viewers passing replayViewerShouldReceiveChunk get the chunk queued; the others are
        // not sent it here.
        for (ServerPlayer serverPlayer : self.replayServer.getReplayViewers()) {
            if (replayViewerShouldReceiveChunk(serverPlayer, chunkPos, self.replayServer)) {
                serverPlayer.connection.chunkSender.markChunkPendingToSend(chunk);
            }
        }
        chunk.markUnsaved();
    }

    /**
     * Checks the viewer's current tracking view first. Failing that, it checks a fresh view of the
     * server's view distance around the viewer's current chunk, so a viewer whose tracking view
     * does not include the chunk still gets it when nearby.
     */
    private static boolean replayViewerShouldReceiveChunk(
            ServerPlayer viewer, ChunkPos chunkPos, ReplayServer replayServer) {
        if (viewer.getChunkTrackingView().contains(chunkPos)) {
            return true;
        }
        int viewDistance = replayServer.getPlayerList().getViewDistance();
        return ChunkTrackingView.of(viewer.chunkPosition(), viewDistance).contains(chunkPos);
    }

    /**
     * Bit i of each mask refers to light section i. The iterator is consumed only for sections
     * whose data bit is set, in ascending order. For example, yMask {1,3} with emptyYMask {2}
     * gives index 1 the first array, index 2 an empty layer and index 3 the second array.
     */
    private static void extractStarlightData(LevelLightEngine levelLightEngine, BitSet yMask, BitSet emptyYMask,
            Iterator<byte[]> iterator, SWMRNibbleArray[] nibbles) {
        for (int index = 0; index < levelLightEngine.getLightSectionCount(); index++) {
            boolean hasData = yMask.get(index);
            boolean isEmpty = emptyYMask.get(index);
            if (hasData || isEmpty) {
                DataLayer dataLayer = hasData
                        ? new DataLayer(iterator.next().clone()) : new DataLayer();
                nibbles[index] = SWMRNibbleArray.fromVanilla(dataLayer);
            }
        }
    }

    /**
     * Queues sky then block section data for the chunk, then runs light initialization as a post
     * task on the light engine for that chunk position. When initialization completes, nearby
     * viewers receive a light packet built from the engine's state.
     */
    private static void applyLightData(ReplayGamePacketHandler self, LevelLightEngine levelLightEngine, int x, int z,
            ClientboundLightUpdatePacketData lightData) {
        levelLightEngine.retainData(new ChunkPos(x, z), true);
        BitSet skyYMask = lightData.getSkyYMask();
        BitSet emptySkyYMask = lightData.getEmptySkyYMask();
        Iterator<byte[]> skyUpdates = lightData.getSkyUpdates().iterator();
        readSectionList(x, z, levelLightEngine, LightLayer.SKY, skyYMask, emptySkyYMask, skyUpdates);
        BitSet blockYMask = lightData.getBlockYMask();
        BitSet emptyBlockYMask = lightData.getEmptyBlockYMask();
        Iterator<byte[]> blockUpdates = lightData.getBlockUpdates().iterator();
        readSectionList(x, z, levelLightEngine, LightLayer.BLOCK, blockYMask, emptyBlockYMask, blockUpdates);
        ((ThreadedLevelLightEngineExt) levelLightEngine).flashReplay$submitPost(x, z, () -> {
            // The chunk is fetched again inside the task, because it may be gone by the time the
            // task runs.
            LevelChunk chunkAccess = self.level().getChunkSource().getChunkNow(x, z);
            if (chunkAccess == null) {
                return;
            }
            chunkAccess.initializeLightSources();
            // Existing light is treated as correct only if the chunk reached at least LIGHT status
            // and its own flag says so.
            boolean isLightCorrect = chunkAccess.getPersistedStatus().isOrAfter(
                    ChunkStatus.LIGHT) && chunkAccess.isLightCorrect();
            ((ThreadedLevelLightEngine) levelLightEngine).initializeLight(chunkAccess, isLightCorrect)
                    .thenRun(() -> {
                        // The chunk is looked up again after the asynchronous initialization, with
                        // the same reason for the null check.
                        LevelChunk currentChunk = self.level().getChunkSource().getChunkNow(x, z);
                        if (currentChunk == null) {
                            return;
                        }
                        currentChunk.setLightCorrect(true);
                        ChunkPos chunkPos = new ChunkPos(x, z);
                        ClientboundLightUpdatePacket
                                lightPacket = new ClientboundLightUpdatePacket(chunkPos, levelLightEngine, null, null);
                        for (ServerPlayer serverPlayer : self.replayServer.getReplayViewers()) {
                            if (replayViewerShouldReceiveChunk(serverPlayer, chunkPos, self.replayServer)) {
                                serverPlayer.connection.send(lightPacket);
                            }
                        }
                    });
        });
    }

    private static void readSectionList(int x, int z, LevelLightEngine levelLightEngine, LightLayer lightLayer,
            BitSet yMask, BitSet emptyYMask, Iterator<byte[]> iterator) {
        for (int index = 0; index < levelLightEngine.getLightSectionCount(); index++) {
            // The mask index is relative to the lowest light section. For example, if the minimum
            // is -5, index 0 is section y -5 and index 3 is y -2.
            int y = levelLightEngine.getMinLightSection() + index;
            boolean hasData = yMask.get(index);
            boolean isEmpty = emptyYMask.get(index);
            if (hasData || isEmpty) {
                levelLightEngine.queueSectionData(lightLayer, SectionPos.of(x, y, z),
                        hasData ? new DataLayer(iterator.next().clone()) : new DataLayer());
            }
        }
    }

    /**
     * Biomes are replaced only in chunks that are already loaded; others are skipped. Only the
     * updated chunks are passed on for resending.
     */
    static void handleChunksBiomes(
            ReplayGamePacketHandler self, ClientboundChunksBiomesPacket packet) {
        List<ChunkAccess> chunks = new ArrayList<>(packet.chunkBiomeData().size());
        for (ClientboundChunksBiomesPacket.ChunkBiomeData chunkBiomeData : packet.chunkBiomeData()) {
            LevelChunk chunk = self.level().getChunkSource().getChunkNow(chunkBiomeData.pos().x, chunkBiomeData.pos().z);
            if (chunk == null) {
                continue;
            }
            chunk.replaceBiomes(chunkBiomeData.getReadBuffer());
            chunks.add(chunk);
        }
        self.level().getChunkSource().chunkMap.resendBiomesForChunks(chunks);
    }

    /**
     * Chunks are never dropped here, so those installed by handleLevelChunkWithLight stay in the
     * level even after the recording forgets them.
     */
    static void handleForgetLevelChunk(
            ReplayGamePacketHandler self, ClientboundForgetLevelChunkPacket packet) {
        // Intentionally ignored.
    }

    static void handleLevelEvent(
            ReplayGamePacketHandler self, ClientboundLevelEventPacket packet) {
        // A positional event goes to players within 64 blocks of its block position in this
        // level's dimension, with no player excluded.
        if (planLevelEventRoute(packet.isGlobalEvent()) == LevelEventRoute.BROADCAST_ALL) {
            self.replayServer.getPlayerList().broadcastAll(packet);
        } else {
            BlockPos blockPos = packet.getPos();
            ResourceKey<Level> dimension = self.level().dimension();
            self.replayServer.getPlayerList().broadcast(
                    null, blockPos.getX(), blockPos.getY(), blockPos.getZ(), 64.0, dimension, packet);
        }
    }

    static void handleParticleEvent(
            ReplayGamePacketHandler self, ClientboundLevelParticlesPacket packet) {
        // Particles go only to replay viewers, not to every player on the server.
        for (ServerPlayer viewer : self.replayServer.getReplayViewers()) {
            viewer.connection.send(packet);
        }
    }

    static void handleSetSpawn(
            ReplayGamePacketHandler self, ClientboundSetDefaultSpawnPositionPacket packet) {
        self.level().setRespawnData(packet.respawnData());
    }

    /**
     * Time is applied to every level on the replay server, not only self.level(). The advance-time
     * rule is written only when it differs, and the packet is forwarded after all levels are
     * updated.
     */
    static void handleSetTime(
            ReplayGamePacketHandler self, ClientboundSetTimePacket packet) {
        TimeUpdate update = planTimeUpdate(
                packet.gameTime(), packet.dayTime(), packet.tickDayTime());
        for (ServerLevel level : self.replayServer.getAllLevels()) {
            if (level.getGameRules().get(GameRules.ADVANCE_TIME) != update.updateDaylightCycle()) {
                level.getGameRules().set(GameRules.ADVANCE_TIME, update.updateDaylightCycle(), self.replayServer);
            }
            level.setDayTime(update.dayTime());
            // Game time is set only where the level data is ServerLevelData.
            if (level.getLevelData() instanceof ServerLevelData serverLevelData) {
                serverLevelData.setGameTime(update.gameTime());
            }
        }
        self.forward(packet);
    }

    static void handleLightUpdatePacket(ReplayGamePacketHandler self,
            ClientboundLightUpdatePacket packet) {
        int x = packet.getX();
        int z = packet.getZ();
        // A light update for a chunk that is not loaded is dropped.
        LevelChunk chunk = self.level().getChunkSource().getChunkNow(x, z);
        if (chunk == null) {
            return;
        }
        LevelLightEngine levelLightEngine = self.level().getChunkSource().getLightEngine();
        ClientboundLightUpdatePacketData lightData = packet.getLightData();
        applyLightData(self, levelLightEngine, x, z, lightData);
        chunk.markUnsaved();
    }

    static void handleUpdateTags(
            ReplayGamePacketHandler self, ClientboundUpdateTagsPacket packet) {
        // Each tag payload is resolved against the matching registry and applied right away. A
        // registry key the server does not know is skipped with a debug log, not an error.
        packet.getTags().forEach((resourceKey, networkPayload) -> self.replayServer.registryAccess().lookup(resourceKey).ifPresentOrElse(
                registry -> registry.prepareTagReload(networkPayload.resolve(registry)).apply(),
                () -> FlashReplay.LOGGER.debug("skip tags for unregistered registry {}", resourceKey)));
        self.forward(packet);
    }
}
