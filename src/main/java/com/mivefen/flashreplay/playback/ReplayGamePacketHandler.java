/*
 * Takes the recorded clientbound game packets and applies them to the replay server: most listener
 * methods call a static method on a helper class, passing this handler, and the rest broadcast the
 * packet unchanged to every player in the server's player list. The handler keeps the state those
 * helpers share: the entity index, the entities waiting to be added to a level, the current
 * dimension and the last login packet. handleLogin and handleRespawn set the dimension that
 * level() resolves, so packets that follow them act on that level. reset() returns all of this
 * state to its starting values so a snapshot can be played again from the start.
 */
package com.mivefen.flashreplay.playback;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundDeleteChatPacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerLookAtPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerRotationPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundServerDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderLerpSizePacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderSizePacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderWarningDelayPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderWarningDistancePacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the recorded clientbound game packets to the replay world. Each listener method forwards to
 * its ReplayGamePacketHandlerXxx slice; packets the world does not hold are passed on to the viewers.
 */
public class ReplayGamePacketHandler implements ClientGamePacketListener {
    /**
     * Supplies the levels, the player list used for broadcasting, and the player-info, scoreboard
     * and map-data mirrors the snapshot methods write to.
     */
    final ReplayServer replayServer;
    /**
     * Shared with the helper classes through package access; reset() clears it together with the
     * other recorded state.
     */
    final EntityIndex entityIndex = new EntityIndex();
    /** Entities created from a recorded spawn and not yet added to their level, by id. */
    final Int2ObjectMap<Entity> pendingEntities = new Int2ObjectLinkedOpenHashMap<>();
    /**
     * Starts as the overworld so level() can resolve a level even before any login packet has been
     * handled; handleLogin and handleRespawn replace it, and reset() puts the overworld back.
     */
    @Nullable
    private ResourceKey<Level> dimension = Level.OVERWORLD;
    /**
     * Null until handleLogin stores one and again after reset(); the handler never forwards it, so
     * loginPacket() is the only way to read it back.
     */
    @Nullable
    private ClientboundLoginPacket loginPacket;

    /**
     * Package-private, so only code in this package builds the handler and hands it the server
     * whose state it changes.
     */
    ReplayGamePacketHandler(ReplayServer replayServer) {
        this.replayServer = replayServer;
    }

    /**
     * Local player id and the player infos the recording announced, so entities can be matched to
     * the players they are.
     */
    static final class EntityIndex {
        /**
         * The value -1 marks that no login packet has set it; clear() restores it, so after a
         * reset localPlayer() looks up -1 until the next login.
         */
        private int localPlayerId = -1;
        /**
         * Keyed by profile UUID; a second rememberPlayer for the same UUID replaces the earlier
         * info, and forgetting a UUID that is not present changes nothing.
         */
        private final Map<UUID, PlayerInfo> players = new HashMap<>();

        int localPlayerId() {
            return localPlayerId;
        }

        /**
         * Set by handleLogin from the login packet's player id.
         */
        void setLocalPlayerId(int localPlayerId) {
            this.localPlayerId = localPlayerId;
        }

        /**
         * The last info given for a UUID wins, so repeated updates for one player keep a single
         * entry.
         */
        void rememberPlayer(UUID uuid, PlayerInfo playerInfo) {
            players.put(uuid, playerInfo);
        }

        void forgetPlayer(UUID uuid) {
            players.remove(uuid);
        }

        /**
         * Null when the UUID was never remembered or has been forgotten.
         */
        @Nullable
        PlayerInfo player(UUID uuid) {
            return players.get(uuid);
        }

        /**
         * Resets both parts at once, so an index reused for a new run matches a freshly built one.
         */
        void clear() {
            localPlayerId = -1;
            players.clear();
        }
    }

    /** The level the recorded player is in, or null before the recording named one that exists. */
    @Nullable
    ServerLevel level() {
        // The server's level lookup returns null when it holds no level for the key, so a
        // recording that moves into a dimension the replay server lacks makes this null until a
        // later login or respawn names one it has.
        return dimension == null ? null : replayServer.getLevel(dimension);
    }

    /** Passes a packet on to every viewer. */
    void forward(Packet<? super ClientGamePacketListener> packet) {
        // Sends to all players currently in the server's player list; nothing is changed in the
        // replay world by this call.
        replayServer.getPlayerList().broadcastAll(packet);
    }

    @Nullable
    Entity getEntityOrPending(int id) {
        // With no resolvable level, only the pending map is consulted.
        ServerLevel level = level();
        Entity entity = level == null ? null : level.getEntity(id);
        // An id found in the level wins over one still waiting in pendingEntities; null only when
        // neither holds it, which is the test the move handlers use.
        return entity != null ? entity : pendingEntities.get(id);
    }

    /** The recorded local player's entity in its level, if it exists there. */
    @Nullable
    Entity localPlayer() {
        // Looks only in the level, not in pendingEntities, so the local player is null here while
        // it is still waiting to be flushed.
        ServerLevel level = level();
        return level == null ? null : level.getEntity(entityIndex.localPlayerId());
    }

    /** Adds the entities created since the last flush to their level. */
    void flushPendingEntities() {
        // The flushing itself lives in the entity helper class, which reads pendingEntities and
        // level() through this handler.
        ReplayGamePacketHandlerEntity.flushPendingEntities(this);
    }

    @Nullable
    ClientboundLoginPacket loginPacket() {
        return loginPacket;
    }

    /** Forgets everything learnt from the recording, before a snapshot is played again. */
    void reset() {
        // Cleared first so entities created during the previous run are never flushed into the
        // level of the next one.
        pendingEntities.clear();
        entityIndex.clear();
        // Matches the field's initial value, so level() behaves as it did before the first login.
        dimension = Level.OVERWORLD;
        // A replay that starts again has no login packet until a new handleLogin stores one.
        loginPacket = null;
    }

    /**
     * The snapshot methods write straight into the server's mirrors and, unlike the listener
     * methods, do not forward the packet to viewers; this pair covers player-info removals and
     * updates.
     */
    void handlePlayerInfoSnapshot(ClientboundPlayerInfoRemovePacket packet) {
        replayServer.playerInfoMirror().handleRemove(packet);
    }

    void handlePlayerInfoSnapshot(ClientboundPlayerInfoUpdatePacket packet) {
        replayServer.playerInfoMirror().handleUpdate(packet);
    }

    /**
     * Same pattern for the four scoreboard packet types and score resets: each overload calls
     * exactly one mirror method matching the packet.
     */
    void handleScoreboardSnapshot(ClientboundSetObjectivePacket packet) {
        replayServer.scoreboardMirror().handleSetObjective(packet);
    }

    void handleScoreboardSnapshot(ClientboundSetDisplayObjectivePacket packet) {
        replayServer.scoreboardMirror().handleSetDisplayObjective(packet);
    }

    void handleScoreboardSnapshot(ClientboundSetPlayerTeamPacket packet) {
        replayServer.scoreboardMirror().handleSetPlayerTeam(packet);
    }

    void handleScoreboardSnapshot(ClientboundSetScorePacket packet) {
        replayServer.scoreboardMirror().handleSetScore(packet);
    }

    void handleScoreboardSnapshot(ClientboundResetScorePacket packet) {
        replayServer.scoreboardMirror().handleResetScore(packet);
    }

    /**
     * Takes the dimension from the caller rather than from this handler's current dimension, so
     * map data can be filed under a level other than the one the recording is in.
     */
    void handleMapDataSnapshot(ClientboundMapItemDataPacket packet, ResourceKey<Level> dimension) {
        replayServer.mapDataMirror().handleMapItemData(packet, dimension);
    }

    // --- connection ---

    @Override
    public PacketFlow flow() {
        // Declares that this listener receives server-to-client packets, matching the Clientbound
        // packet types it handles.
        return PacketFlow.CLIENTBOUND;
    }

    @Override
    public ConnectionProtocol protocol() {
        // Only play-phase packets are handled here; login and configuration packets are not part
        // of this listener.
        return ConnectionProtocol.PLAY;
    }

    /**
     * Empty because there is no network connection behind this listener to tear down.
     */
    @Override
    public void onDisconnect(DisconnectionDetails details) {
    }

    @Override
    public boolean isAcceptingMessages() {
        // Always true, so the listener never reports itself closed to whatever feeds it recorded
        // packets.
        return true;
    }

    // --- login and dimension ---

    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        // The three fields are all taken from the same packet, so the stored login, the local
        // player id and the dimension always agree after a login.
        this.loginPacket = packet;
        entityIndex.setLocalPlayerId(packet.playerId());
        // After this, level() resolves the login's dimension, and later entity and block packets
        // act on that level.
        dimension = packet.commonPlayerSpawnInfo().dimension();
    }

    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        // The dimension is updated before forwarding so that packets handled after the respawn
        // resolve the new level through level().
        dimension = packet.commonPlayerSpawnInfo().dimension();
        forward(packet);
    }

    // --- slices ---

    @Override
    public void handleInitializeBorder(ClientboundInitializeBorderPacket packet) {
        // The six border packets all go to the border helper class, which receives this handler to
        // reach the level and the viewers.
        ReplayGamePacketHandlerBorder.handleInitializeBorder(this, packet);
    }

    @Override
    public void handleSetBorderLerpSize(ClientboundSetBorderLerpSizePacket packet) {
        ReplayGamePacketHandlerBorder.handleSetBorderLerpSize(this, packet);
    }

    @Override
    public void handleSetBorderSize(ClientboundSetBorderSizePacket packet) {
        ReplayGamePacketHandlerBorder.handleSetBorderSize(this, packet);
    }

    @Override
    public void handleSetBorderWarningDelay(ClientboundSetBorderWarningDelayPacket packet) {
        ReplayGamePacketHandlerBorder.handleSetBorderWarningDelay(this, packet);
    }

    @Override
    public void handleSetBorderWarningDistance(ClientboundSetBorderWarningDistancePacket packet) {
        ReplayGamePacketHandlerBorder.handleSetBorderWarningDistance(this, packet);
    }

    @Override
    public void handleSetBorderCenter(ClientboundSetBorderCenterPacket packet) {
        ReplayGamePacketHandlerBorder.handleSetBorderCenter(this, packet);
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        // System and disguised chat receive this handler, while player chat and chat deletion
        // below are passed only the packet.
        ReplayGamePacketHandlerChat.handleSystemChat(this, packet);
    }

    @Override
    public void handleDisguisedChat(ClientboundDisguisedChatPacket packet) {
        ReplayGamePacketHandlerChat.handleDisguisedChat(this, packet);
    }

    @Override
    public void handlePlayerChat(ClientboundPlayerChatPacket packet) {
        // This helper method receives no handler, so it has no access to the level, the mirrors or
        // forward().
        ReplayGamePacketHandlerChat.handlePlayerChat(packet);
    }

    @Override
    public void handleDeleteChat(ClientboundDeleteChatPacket packet) {
        ReplayGamePacketHandlerChat.handleDeleteChat(packet);
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        // Custom payloads, resource-pack push and pop and bundles share one helper class; for a
        // bundle that helper holds whatever handling its sub-packets get.
        ReplayGamePacketHandlerCommon.handleCustomPayload(this, packet);
    }

    @Override
    public void handleResourcePackPush(ClientboundResourcePackPushPacket packet) {
        ReplayGamePacketHandlerCommon.handleResourcePackPush(this, packet);
    }

    @Override
    public void handleResourcePackPop(ClientboundResourcePackPopPacket packet) {
        ReplayGamePacketHandlerCommon.handleResourcePackPop(this, packet);
    }

    @Override
    public void handleBundlePacket(ClientboundBundlePacket packet) {
        ReplayGamePacketHandlerCommon.handleBundlePacket(this, packet);
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        // One dispatch method handles all game-event kinds; the choice among them happens inside
        // the helper class.
        ReplayGamePacketHandlerGameEvent.dispatch(this, packet);
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        // Inventory, held slot, rotation, cursor item, experience, health, vehicle movement and
        // look-at all go to the local-player helper class, which can find the recorded player
        // through localPlayer().
        ReplayGamePacketHandlerLocalPlayer.handleContainerSetSlot(this, packet);
    }

    @Override
    public void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleSetHeldSlot(this, packet);
    }

    @Override
    public void handleRotatePlayer(ClientboundPlayerRotationPacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleRotatePlayer(this, packet);
    }

    @Override
    public void handleSetCursorItem(ClientboundSetCursorItemPacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleSetCursorItem(this, packet);
    }

    @Override
    public void handleSetPlayerInventory(ClientboundSetPlayerInventoryPacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleSetPlayerInventory(this, packet);
    }

    @Override
    public void handleSetExperience(ClientboundSetExperiencePacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleSetExperience(this, packet);
    }

    @Override
    public void handleSetHealth(ClientboundSetHealthPacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleSetHealth(this, packet);
    }

    @Override
    public void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleMoveVehicle(this, packet);
    }

    @Override
    public void handleLookAt(ClientboundPlayerLookAtPacket packet) {
        ReplayGamePacketHandlerLocalPlayer.handleLookAt(this, packet);
    }

    @Override
    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        // Abilities, player-info changes, entity removal and effect removal go to the player
        // helper class, which can use entityIndex to match entities to player infos.
        ReplayGamePacketHandlerPlayer.handlePlayerAbilities(this, packet);
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        ReplayGamePacketHandlerPlayer.handlePlayerInfoRemove(this, packet);
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        ReplayGamePacketHandlerPlayer.handlePlayerInfoUpdate(this, packet);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        ReplayGamePacketHandlerPlayer.handleRemoveEntities(this, packet);
    }

    @Override
    public void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet) {
        ReplayGamePacketHandlerPlayer.handleRemoveMobEffect(this, packet);
    }

    @Override
    public void setActionBarText(ClientboundSetActionBarTextPacket packet) {
        // Titles, subtitles, action bar text, title timing, clearing titles and server data all go
        // to the presentation helper class.
        ReplayGamePacketHandlerPresentation.setActionBarText(this, packet);
    }

    @Override
    public void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {
        ReplayGamePacketHandlerPresentation.setSubtitleText(this, packet);
    }

    @Override
    public void setTitleText(ClientboundSetTitleTextPacket packet) {
        ReplayGamePacketHandlerPresentation.setTitleText(this, packet);
    }

    @Override
    public void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
        ReplayGamePacketHandlerPresentation.setTitlesAnimation(this, packet);
    }

    @Override
    public void handleTitlesClear(ClientboundClearTitlesPacket packet) {
        ReplayGamePacketHandlerPresentation.handleTitlesClear(this, packet);
    }

    @Override
    public void handleServerData(ClientboundServerDataPacket packet) {
        ReplayGamePacketHandlerPresentation.handleServerData(this, packet);
    }

    @Override
    public void handleAddObjective(ClientboundSetObjectivePacket packet) {
        // These listener-path scoreboard handlers go to the scoreboard helper class, separate from
        // the handleScoreboardSnapshot methods above that write straight to the mirror.
        ReplayGamePacketHandlerScoreboard.handleAddObjective(this, packet);
    }

    @Override
    public void handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket packet) {
        ReplayGamePacketHandlerScoreboard.handleSetDisplayObjective(this, packet);
    }

    @Override
    public void handleSetPlayerTeamPacket(ClientboundSetPlayerTeamPacket packet) {
        ReplayGamePacketHandlerScoreboard.handleSetPlayerTeam(this, packet);
    }

    @Override
    public void handleSetScore(ClientboundSetScorePacket packet) {
        ReplayGamePacketHandlerScoreboard.handleSetScore(this, packet);
    }

    @Override
    public void handleResetScore(ClientboundResetScorePacket packet) {
        ReplayGamePacketHandlerScoreboard.handleResetScore(this, packet);
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        // The three sound packets go to the sound helper class.
        ReplayGamePacketHandlerSound.handleSoundEvent(this, packet);
    }

    @Override
    public void handleSoundEntityEvent(ClientboundSoundEntityPacket packet) {
        ReplayGamePacketHandlerSound.handleSoundEntityEvent(this, packet);
    }

    @Override
    public void handleStopSoundEvent(ClientboundStopSoundPacket packet) {
        ReplayGamePacketHandlerSound.handleStopSoundEvent(this, packet);
    }

    @Override
    public void handleChangeDifficulty(ClientboundChangeDifficultyPacket packet) {
        // Difficulty, tab-list text and boss bars go to the UI helper class.
        ReplayGamePacketHandlerUi.handleChangeDifficulty(this, packet);
    }

    @Override
    public void handleTabListCustomisation(ClientboundTabListPacket packet) {
        ReplayGamePacketHandlerUi.handleTabListCustomisation(this, packet);
    }

    @Override
    public void handleBossUpdate(ClientboundBossEventPacket packet) {
        ReplayGamePacketHandlerUi.handleBossUpdate(this, packet);
    }

    @Override
    public void handleMapItemData(ClientboundMapItemDataPacket packet) {
        // Maps, chunks, biomes, forgotten chunks, level events, particles, spawn, time, light and
        // tags go to the world helper class, which acts on the level resolved through level().
        ReplayGamePacketHandlerWorld.handleMapItemData(this, packet);
    }

    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        // Full chunk data with light is one of the packets the world helper class receives, so
        // loaded chunks follow the current dimension.
        ReplayGamePacketHandlerWorld.handleLevelChunkWithLight(this, packet);
    }

    @Override
    public void handleChunksBiomes(ClientboundChunksBiomesPacket packet) {
        ReplayGamePacketHandlerWorld.handleChunksBiomes(this, packet);
    }

    @Override
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        ReplayGamePacketHandlerWorld.handleForgetLevelChunk(this, packet);
    }

    @Override
    public void handleLevelEvent(ClientboundLevelEventPacket packet) {
        ReplayGamePacketHandlerWorld.handleLevelEvent(this, packet);
    }

    @Override
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        ReplayGamePacketHandlerWorld.handleParticleEvent(this, packet);
    }

    @Override
    public void handleSetSpawn(ClientboundSetDefaultSpawnPositionPacket packet) {
        ReplayGamePacketHandlerWorld.handleSetSpawn(this, packet);
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        ReplayGamePacketHandlerWorld.handleSetTime(this, packet);
    }

    @Override
    public void handleLightUpdatePacket(ClientboundLightUpdatePacket packet) {
        ReplayGamePacketHandlerWorld.handleLightUpdatePacket(this, packet);
    }

    @Override
    public void handleUpdateTags(ClientboundUpdateTagsPacket packet) {
        ReplayGamePacketHandlerWorld.handleUpdateTags(this, packet);
    }

    // --- entities ---

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        // Spawned entities go to the entity helper class; what is created there can wait in
        // pendingEntities until flushPendingEntities adds it to its level.
        ReplayGamePacketHandlerEntity.handleAddEntity(this, packet);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        ReplayGamePacketHandlerEntity.handleSetEntityData(this, packet);
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        ReplayGamePacketHandlerEntity.handleTeleportEntity(this, packet);
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        ReplayGamePacketHandlerEntity.handleSetEntityMotion(this, packet);
    }

    @Override
    public void handleRotateMob(ClientboundRotateHeadPacket packet) {
        ReplayGamePacketHandlerEntity.handleRotateMob(this, packet);
    }

    @Override
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        ReplayGamePacketHandlerEntity.handleSetEquipment(this, packet);
    }

    @Override
    public void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet) {
        // From here to the passengers, links, animations, entity events, hurt and damage events
        // and item pickups, packets go to viewers unchanged and never touch the server-side
        // entity.
        forward(packet);
    }

    @Override
    public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
        forward(packet);
    }

    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        forward(packet);
    }

    @Override
    public void handleEntityLinkPacket(ClientboundSetEntityLinkPacket packet) {
        forward(packet);
    }

    @Override
    public void handleAnimate(ClientboundAnimatePacket packet) {
        forward(packet);
    }

    @Override
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
        forward(packet);
    }

    @Override
    public void handleHurtAnimation(ClientboundHurtAnimationPacket packet) {
        forward(packet);
    }

    @Override
    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
        forward(packet);
    }

    @Override
    public void handleTakeItemEntity(ClientboundTakeItemEntityPacket packet) {
        forward(packet);
    }

    @Override
    public void handleMoveEntity(ClientboundMoveEntityPacket packet) {
        // Entities the server holds or has pending are moved by move_entities; the rest move on the client.
        if (getEntityOrPending(packet.entityId) == null) {
            // Only reached when neither the level nor the pending map holds the id, so viewers
            // still see movement of entities the server side does not hold.
            forward(packet);
        }
    }

    @Override
    public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
        // Uses the same rule as handleMoveEntity, so a position sync is forwarded only when the
        // server holds no such entity, level or pending.
        if (getEntityOrPending(packet.id()) == null) {
            forward(packet);
        }
    }

    // --- blocks ---

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        // Single-block changes are applied through the entity helper class rather than the world
        // helper class used for chunks.
        ReplayGamePacketHandlerEntity.handleBlockUpdate(this, packet);
    }

    @Override
    public void handleChunkBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet) {
        // Section updates follow the same path as single-block updates, through the entity helper
        // class.
        ReplayGamePacketHandlerEntity.handleChunkBlocksUpdate(this, packet);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        // Block-entity data, block destruction progress and block events below are broadcast
        // unchanged; none of them changes the replay level here.
        forward(packet);
    }

    @Override
    public void handleBlockDestruction(ClientboundBlockDestructionPacket packet) {
        forward(packet);
    }

    @Override
    public void handleBlockEvent(ClientboundBlockEventPacket packet) {
        forward(packet);
    }
}
