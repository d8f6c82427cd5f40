/*
 * Runs the player list of a replay playback server. Joining clients become viewers whose entity
 * ids come from a shared counter, the limit check is bypassed for everyone, and nothing is saved.
 * Positional broadcasts reach only replay viewers, each filtered from a listening point that can
 * follow the editor's audio source entity. After the normal level info, a follow-up plan from
 * ReplayPlayerListPolicy re-sends packs, tab list, border and pending snapshot payloads in plan
 * order. Fake players can be kept from getting permission, player info and level info packets, and
 * shutdown can carry a custom disconnect reason.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ConnectionExt;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;
import com.mivefen.flashreplay.packet.ReplaySetBorderLerpStartTime;
import com.mivefen.flashreplay.state.EditorState;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderLerpSizePacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

///
/// Player list of the replay server. Every player placed on it, except fake players, is swapped for a
/// [ReplayPlayer] viewer.
///
final class ReplayServerPlayerList extends PlayerList {
	private final ReplayServer server;
	/**
	 * Shared by every viewer this list creates, starting at ReplayServer.REPLAY_VIEWER_IDS_START;
	 * each new viewer's entity id is drawn from it through the policy, replacing the id the entity
	 * had on construction.
	 */
	private final AtomicInteger viewerIdAllocator = new AtomicInteger(ReplayServer.REPLAY_VIEWER_IDS_START);

	ReplayServerPlayerList(ReplayServer server, LayeredRegistryAccess<RegistryLayer> registries, PlayerDataStorage playerDataStorage) {
		super(server, registries, playerDataStorage, server.notificationManager());
		this.server = server;
	}

	/**
	 * Builds the viewer with the given level, profile and client settings, and flags it to follow
	 * the local player on its next tick.
	 */
	private ReplayPlayer createReplayViewer(ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
		ReplayPlayer viewer = new ReplayPlayer(server, level, gameProfile, clientInformation);
		viewer.setId(ReplayPlayerListPolicy.nextViewerEntityId(viewerIdAllocator));
		viewer.followLocalPlayerNextTick = true;
		return viewer;
	}

	@Override
	public void placeNewPlayer(Connection connection, ServerPlayer serverPlayer, CommonListenerCookie commonListenerCookie) {
		// The incoming player is swapped for a viewer before super runs, so the superclass
		// registers and sends join data for the viewer. restoreFrom carries state over from the
		// original.
		// Fake players (actor puppets) have no client behind them and stay what they are.
		if (!(serverPlayer instanceof FakePlayer)) {
			ReplayPlayer viewer = createReplayViewer(serverPlayer.level(), serverPlayer.getGameProfile(), serverPlayer.clientInformation());
			viewer.restoreFrom(serverPlayer);
			serverPlayer = viewer;
		}
		// The filter flag is set on the connection before super sends any join data.
		if (FlashReplay.getConfig().internal.filterUnnecessaryPackets) {
			((ConnectionExt) connection).flashReplay$setFilterUnnecessaryPackets();
		}
		super.placeNewPlayer(connection, serverPlayer, commonListenerCookie);
	}

	/**
	 * Returns true for every player, so this check never turns anyone away despite the reported
	 * maximum of one.
	 */
	public boolean canBypassPlayerLimit(NameAndId player) {
		return true;
	}

	public int getMaxPlayers() {
		return 1;
	}

	/// System messages are not broadcast to replay viewers.
	public void broadcastSystemMessage(Component component, Function<ServerPlayer, Component> function, boolean flag) {
	}

	@Override
	public void sendPlayerPermissionLevel(ServerPlayer serverPlayer) {
		// Skipped whenever the policy marks the player as a fake player to suppress; the same
		// check guards player info and level info below.
		if (ReplayPlayerListPolicy.shouldSuppressForFakePlayer(serverPlayer)) {
			return;
		}
		super.sendPlayerPermissionLevel(serverPlayer);
	}

	@Override
	public void sendAllPlayerInfo(ServerPlayer serverPlayer) {
		if (ReplayPlayerListPolicy.shouldSuppressForFakePlayer(serverPlayer)) {
			return;
		}
		super.sendAllPlayerInfo(serverPlayer);
	}

	@Override
	public void broadcastAll(Packet<?> packet) {
		// For a border lerp, each replay viewer first gets a payload with a start time derived
		// from the current replay tick; the lerp packet itself goes out afterwards through super.
		if (packet instanceof ClientboundSetBorderLerpSizePacket) {
			long startTimeMillis = ReplayPlayerListPolicy.borderLerpStartTimeMillis(server.flashReplay$getCurrentTick());
			ReplaySetBorderLerpStartTime startTimePayload = new ReplaySetBorderLerpStartTime(startTimeMillis);
			for (ReplayPlayer viewer : server.getReplayViewers()) {
				PacketDistributor.sendToPlayer(viewer, startTimePayload);
			}
		}
		super.broadcastAll(packet);
	}

	/**
	 * Replaces the distance broadcast entirely: super is never called, and the policy decides for
	 * each replay viewer from whether it is the excluded player, whether its dimension matches,
	 * and its listening point against the sound position.
	 */
	@Override
	public void broadcast(@Nullable Player player, double x, double y, double z, double distance, ResourceKey<Level> resourceKey, Packet<?> packet) {
		// Looked up once and shared by all viewers; null when there is no editor state or no
		// source set.
		UUID audioSourceEntity = editorAudioSourceEntity();
		for (ReplayPlayer viewer : server.getReplayViewers()) {
			boolean dimensionMatches = viewer.level().dimension() == resourceKey;
			Vec3 listeningPoint = listeningPointFor(viewer, audioSourceEntity);
			boolean deliver = ReplayPlayerListPolicy.shouldDeliverSound(
				viewer == player, dimensionMatches, listeningPoint.x, listeningPoint.y, listeningPoint.z, x, y, z, distance);
			if (deliver) {
				viewer.connection.send(packet);
			}
		}
	}

	/// The entity whose position the listening camera should follow for sound culling, if the
	/// editor has a sound source set.
	private @Nullable UUID editorAudioSourceEntity() {
		EditorState editorState = server.getEditorState();
		return editorState == null ? null : editorState.audioSourceEntity;
	}

	/// The point sounds should be measured from: the audio source entity's current position if one
	/// is set and the server still has that entity loaded in the viewer's level, otherwise the
	/// viewer himself.
	private Vec3 listeningPointFor(ReplayPlayer viewer, @Nullable UUID audioSourceEntity) {
		if (audioSourceEntity != null) {
			Entity source = viewer.level().getEntity(audioSourceEntity);
			if (source != null) {
				return source.position();
			}
		}
		return viewer.position();
	}

	@Override
	public void sendLevelInfo(ServerPlayer serverPlayer, ServerLevel serverLevel) {
		if (ReplayPlayerListPolicy.shouldSuppressForFakePlayer(serverPlayer)) {
			return;
		}
		super.sendLevelInfo(serverPlayer, serverLevel);
		// With no editor state, packs count as not disabled and the TICK_RESOURCE_PACKS step does
		// nothing.
		EditorState editorState = server.getEditorState();
		boolean packsDisabled = editorState != null && editorState.replayVisuals.disableServerResourcePack;
		boolean hasRemotePacks = !server.flashReplay$remotePacks().isEmpty();
		// Which steps appear depends on the disable flag and whether any remote packs are stored;
		// they run in the order the plan lists them.
		for (ReplayPlayerListPolicy.LevelInfoStep step : ReplayPlayerListPolicy.levelInfoFollowUpPlan(packsDisabled, hasRemotePacks)) {
			applyLevelInfoStep(step, serverPlayer, serverLevel, editorState);
		}
	}

	/**
	 * Steps target only this viewer, except TICK_RESOURCE_PACKS, whose pack manager broadcasts to
	 * the whole list.
	 */
	private void applyLevelInfoStep(ReplayPlayerListPolicy.LevelInfoStep step, ServerPlayer viewer, ServerLevel serverLevel, EditorState editorState) {
		switch (step) {
			case CLEAR_RESOURCE_PACKS -> viewer.connection.send(new ClientboundResourcePackPopPacket(Optional.empty()));
			case PUSH_REMOTE_PACKS -> {
				for (ReplayResourcePackSync.RemotePack remotePack : server.flashReplay$remotePacks().values()) {
					viewer.connection.send(new ClientboundResourcePackPushPacket(remotePack.id(), remotePack.url(), remotePack.hash(), true, Optional.empty()));
				}
			}
			case TICK_RESOURCE_PACKS -> {
				if (editorState != null) server.flashReplay$remotePackManager().tickResourcePacks(editorState);
			}
			case SEND_TAB_LIST -> viewer.connection.send(new ClientboundTabListPacket(server.flashReplay$getTabListHeader(), server.flashReplay$getTabListFooter()));
			case SEND_WORLD_BORDER -> viewer.connection.send(new ClientboundInitializeBorderPacket(serverLevel.getWorldBorder()));
			case FLUSH_SNAPSHOT_PAYLOADS -> flushSnapshotPayloads(viewer);
		}
	}

	/**
	 * An explicit iterator allows removal during the walk; the policy gets the send as a callback
	 * and its result decides whether the payload is dropped or kept for later viewers.
	 */
	private void flushSnapshotPayloads(ServerPlayer viewer) {
		Iterator<ReplayRawCustomPayload> payloads = server.customPacketsInSnapshot.iterator();
		while (payloads.hasNext()) {
			ReplayRawCustomPayload payload = payloads.next();
			boolean remove = ReplayPlayerListPolicy.snapshotPayloadRemoveDecision(() ->
				PacketDistributor.sendToPlayer(viewer, payload));
			if (remove) payloads.remove();
		}
	}

	/**
	 * Player data is never written; both save hooks are empty.
	 */
	protected void save(ServerPlayer serverPlayer) {
	}

	public void saveAll() {
	}

	@Override
	public void removeAll() {
		// If the policy accepts the shutdown reason, each player is disconnected with it and
		// super.removeAll is skipped.
		Component shutdownReason = server.flashReplay$getShutdownReason();
		if (!ReplayPlayerListPolicy.forwardCustomShutdownReason(shutdownReason)) {
			super.removeAll();
			return;
		}
		for (ServerPlayer serverPlayer : this.getPlayers()) {
			serverPlayer.connection.disconnect(shutdownReason);
		}
	}

	/**
	 * Creates a new counter on each call, backed by a file in the world's stats directory named by
	 * the policy from the player's UUID.
	 */
	public ServerStatsCounter getPlayerStats(Player player) {
		File statsDir = this.getServer().getWorldPath(LevelResource.PLAYER_STATS_DIR).toFile();
		File statsFile = new File(statsDir, ReplayPlayerListPolicy.statsFileName(player.getUUID()));
		return new ServerStatsCounter(this.getServer(), statsFile.toPath());
	}
}
