/*
 * Mirrors scoreboard packets so the current teams, objectives, display slots and scores can be
 * replayed as a snapshot or wiped. The handle methods update four maps as packets arrive;
 * captureSnapshotPackets emits teams, then objective histories, then display slots, then scores,
 * so objectives come before packets naming them. clearForSnapshotPlay sends team and objective
 * removals to each viewer and then empties the maps.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.io.ReplayByteBufs;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.world.scores.DisplaySlot;

final class ReplayServerScoreboardMirror {
	/**
	 * Method code 1, sent in team removal packets and also matched in handleSetObjective as the
	 * objective removal code.
	 */
	private static final int TEAM_METHOD_REMOVE = 1;

	///
	/// Registry access without any registries, used to decode the objective removal packet built
	/// from raw bytes.
	///
	private static final RegistryAccess EMPTY_REGISTRY_ACCESS = new RegistryAccess.ImmutableRegistryAccess(List.of());

	/**
	 * Per objective name, the last add packet followed by every later change; insertion order
	 * decides snapshot order.
	 */
	private final Map<String, List<ClientboundSetObjectivePacket>> objectives = new LinkedHashMap<>();
	private final EnumMap<DisplaySlot, ClientboundSetDisplayObjectivePacket> displaySlots = new EnumMap<>(DisplaySlot.class);
	/**
	 * Latest score packet per objective and owner pair; replacing an existing key keeps its
	 * original position.
	 */
	private final Map<ScoreKey, ClientboundSetScorePacket> scores = new LinkedHashMap<>();
	/**
	 * Per team name, the last add packet and the packets that followed it.
	 */
	private final Map<String, List<ClientboundSetPlayerTeamPacket>> teams = new LinkedHashMap<>();

	/**
	 * Always true: nothing here blocks taking a snapshot.
	 */
	boolean canCaptureSnapshot() {
		return true;
	}

	List<Packet<? super ClientGamePacketListener>> captureSnapshotPackets() {
		List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
		teams.values().forEach(packets::addAll);
		objectives.values().forEach(packets::addAll);
		packets.addAll(displaySlots.values());
		packets.addAll(scores.values());
		return List.copyOf(packets);
	}

	void clear() {
		objectives.clear();
		displaySlots.clear();
		scores.clear();
		teams.clear();
	}

	/// Removal packets for every mirrored team and objective.
	List<Packet<? super ClientGamePacketListener>> captureClearPackets() {
		// Returns an empty list when no team or objective is mirrored, even if scores remain.
		if (objectives.isEmpty() && teams.isEmpty()) {
			return List.of();
		}

		List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
		for (String teamName : teams.keySet()) {
			packets.add(new ClientboundSetPlayerTeamPacket(
				teamName,
				TEAM_METHOD_REMOVE,
				Optional.empty(),
				List.of()));
		}
		for (String objectiveName : objectives.keySet()) {
			packets.add(createObjectiveRemovePacket(objectiveName));
		}
		return List.copyOf(packets);
	}

	/**
	 * Decodes the packet from a fresh buffer holding the name and method byte; the buffer is
	 * released in finally whether decoding succeeds or throws.
	 */
	private static ClientboundSetObjectivePacket createObjectiveRemovePacket(String objectiveName) {
		final RegistryFriendlyByteBuf buffer = ReplayByteBufs.create(Unpooled.buffer(), EMPTY_REGISTRY_ACCESS);
		try {
			// objective name followed by method 1 (remove)
			buffer.writeUtf(objectiveName);
			buffer.writeByte(1);
			buffer.readerIndex(0);
			return new ClientboundSetObjectivePacket(buffer);
		} finally {
			buffer.release();
		}
	}

	/// Sends the removal packets to every viewer, then forgets the mirrored state.
	void clearForSnapshotPlay(Iterable<ReplayPlayer> viewers) {
		List<Packet<? super ClientGamePacketListener>> clearPackets = captureClearPackets();
		for (ReplayPlayer replayViewer : viewers) {
			for (Packet<? super ClientGamePacketListener> packet : clearPackets) {
				replayViewer.connection.send(packet);
			}
		}
		clear();
	}

	///
	/// Tracks objective add, remove and change packets; other methods are ignored.
	///
	void handleSetObjective(ClientboundSetObjectivePacket packet) {
		// Add replaces any earlier history with just the add; change appends, creating a history
		// without an add if none exists; method 1 drops the objective with its display slots and
		// scores.
		switch (packet.getMethod()) {
			case ClientboundSetObjectivePacket.METHOD_ADD -> objectives.put(packet.getObjectiveName(), new ArrayList<>(List.of(packet)));
			case TEAM_METHOD_REMOVE -> removeObjective(packet.getObjectiveName());
			case ClientboundSetObjectivePacket.METHOD_CHANGE -> objectives.computeIfAbsent(packet.getObjectiveName(), ignored -> new ArrayList<>()).add(packet);
			default -> {
			}
		}
	}

	void handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket packet) {
		// A null objective name empties the slot.
		if (packet.getObjectiveName() == null) {
			displaySlots.remove(packet.getSlot());
		} else {
			displaySlots.put(packet.getSlot(), packet);
		}
	}

	void handleSetScore(ClientboundSetScorePacket packet) {
		scores.put(new ScoreKey(packet.objectiveName(), packet.owner()), packet);
	}

	///
	/// Without an objective name, every score of the owner is reset.
	///
	void handleResetScore(ClientboundResetScorePacket packet) {
		if (packet.objectiveName() == null) {
			scores.keySet().removeIf(score -> score.owner().equals(packet.owner()));
		} else {
			scores.remove(new ScoreKey(packet.objectiveName(), packet.owner()));
		}
	}

	void handleSetPlayerTeam(ClientboundSetPlayerTeamPacket packet) {
		if (packet.getTeamAction() == ClientboundSetPlayerTeamPacket.Action.REMOVE) {
			teams.remove(packet.getName());
			return;
		}
		// For example ADD, then a player-add, then ADD again leaves a history holding only the
		// second ADD.
		List<ClientboundSetPlayerTeamPacket> history = teams.computeIfAbsent(packet.getName(), ignored -> new ArrayList<>());
		if (packet.getTeamAction() == ClientboundSetPlayerTeamPacket.Action.ADD) {
			history.clear();
		}
		history.add(packet);
	}

	private void removeObjective(String objectiveName) {
		objectives.remove(objectiveName);
		// A removed objective also frees any display slot showing it and every score recorded
		// under it.
		displaySlots.entrySet().removeIf(entry ->
			objectiveName.equals(entry.getValue().getObjectiveName()));
		scores.keySet().removeIf(score -> score.objectiveName().equals(objectiveName));
	}

	private record ScoreKey(String objectiveName, String owner) {
	}
}
