/*
 * Mirrors the player list from update and remove packets, keeping one immutable EntryState per
 * profile UUID in insertion order. handleUpdate merges each packet's actions into the stored
 * state. captureSnapshotPackets rebuilds a single update packet that adds every mirrored player
 * again with all fields, so a viewer starting from a snapshot gets the same list. clear drops
 * everything, for example before state is rebuilt.
 */
package com.mivefen.flashreplay.playback;

import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.world.level.GameType;

final class ReplayServerPlayerInfoMirror {
    /**
     * Linked map, so snapshot entries come out in the order players were first added.
     */
    private final Map<UUID, EntryState> entries = new LinkedHashMap<>();

    boolean canCaptureSnapshot() {
        return true;
    }

    List<Packet<? super ClientGamePacketListener>> captureSnapshotPackets() {
        // With no players, no packet is produced rather than an empty update.
        if (this.entries.isEmpty()) {
            return List.of();
        }

        // Covers every field EntryState tracks, so the client overwrites each one from the
        // snapshot.
        var actions = EnumSet.of(
                ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME
        );
        actions.add(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_HAT);
        actions.add(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LIST_ORDER);
        // Chat initialization is only included when at least one player has a session. Entries
        // without one carry a null session.
        if (this.entries.values().stream().anyMatch(entry -> entry.chatSession() != null)) {
            actions.add(ClientboundPlayerInfoUpdatePacket.Action.INITIALIZE_CHAT);
        }

        // The constructor is given no players. The mirrored entries are then assigned straight to
        // the packet's entries field, in map order.
        var packet = new ClientboundPlayerInfoUpdatePacket(actions, List.of());
        packet.entries = this.entries.values().stream().map(EntryState::toPacketEntry).toList();
        return List.of(packet);
    }

    void clear() {
        this.entries.clear();
    }

    /**
     * Ids that are not mirrored are skipped silently.
     */
    void handleRemove(ClientboundPlayerInfoRemovePacket packet) {
        for (var profileId : packet.profileIds()) {
            this.entries.remove(profileId);
        }
    }

    void handleUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        var actions = packet.actions();
        for (var entry : packet.entries()) {
            var state = this.entries.get(entry.profileId());
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) {
                // An add with no profile skips the whole entry, including any other actions in the
                // same packet.
                if (entry.profile() == null) {
                    continue;
                }
                // A new player starts from the defaults in initial. A known player only has its
                // profile replaced and keeps its other fields.
                state = state == null ? EntryState.initial(entry) : state.withProfile(entry.profile());
                this.entries.put(entry.profileId(), state);
            }

            // Updates for players that were never added are ignored.
            if (state == null) {
                continue;
            }

            // Each action present in the packet overwrites one field. For a new player added with
            // UPDATE_LISTED true, listed goes from the default false to true.
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.INITIALIZE_CHAT)) {
                state = state.withChatSession(entry.chatSession());
            }
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE)) {
                state = state.withGameMode(entry.gameMode());
            }
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED)) {
                state = state.withListed(entry.listed());
            }
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY)) {
                state = state.withLatency(entry.latency());
            }
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME)) {
                state = state.withDisplayName(entry.displayName());
            }
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_HAT)) {
                state = state.withShowHat(entry.showHat());
            }
            if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LIST_ORDER)) {
                state = state.withListOrder(entry.listOrder());
            }
            // Writes the entry back even when no field changed. For an existing key this keeps its
            // original map position.
            this.entries.put(entry.profileId(), state);
        }
    }

    /**
     * Immutable snapshot of one player-list row. Each with method returns a copy with a single
     * field changed.
     */
    private record EntryState(
            UUID profileId,
            GameProfile profile,
            boolean listed,
            int latency,
            GameType gameMode,
            Component displayName,
            RemoteChatSession.Data chatSession,
            boolean showHat,
            int listOrder
    ) {
        /**
         * Defaults before any other action applies: unlisted, latency 0, GameType.DEFAULT_MODE, no
         * display name, no chat session, hat shown, list order 0.
         */
        static EntryState initial(ClientboundPlayerInfoUpdatePacket.Entry entry) {
            return new EntryState(
                    entry.profileId(),
                    entry.profile(),
                    false,
                    0,
                    GameType.DEFAULT_MODE,
                    null,
                    null,
                    true,
                    0
            );
        }

        EntryState withProfile(GameProfile profile) {
            return new EntryState(this.profileId, profile, this.listed, this.latency, this.gameMode, this.displayName, this.chatSession, this.showHat, this.listOrder);
        }

        EntryState withListed(boolean listed) {
            return new EntryState(this.profileId, this.profile, listed, this.latency, this.gameMode, this.displayName, this.chatSession, this.showHat, this.listOrder);
        }

        EntryState withLatency(int latency) {
            return new EntryState(this.profileId, this.profile, this.listed, latency, this.gameMode, this.displayName, this.chatSession, this.showHat, this.listOrder);
        }

        EntryState withGameMode(GameType gameMode) {
            return new EntryState(this.profileId, this.profile, this.listed, this.latency, gameMode, this.displayName, this.chatSession, this.showHat, this.listOrder);
        }

        EntryState withDisplayName(Component displayName) {
            return new EntryState(this.profileId, this.profile, this.listed, this.latency, this.gameMode, displayName, this.chatSession, this.showHat, this.listOrder);
        }

        EntryState withChatSession(RemoteChatSession.Data chatSession) {
            return new EntryState(this.profileId, this.profile, this.listed, this.latency, this.gameMode, this.displayName, chatSession, this.showHat, this.listOrder);
        }

        EntryState withShowHat(boolean showHat) {
            return new EntryState(this.profileId, this.profile, this.listed, this.latency, this.gameMode, this.displayName, this.chatSession, showHat, this.listOrder);
        }

        EntryState withListOrder(int listOrder) {
            return new EntryState(this.profileId, this.profile, this.listed, this.latency, this.gameMode, this.displayName, this.chatSession, this.showHat, listOrder);
        }

        /**
         * Argument order follows the Entry constructor, which takes showHat and listOrder before
         * chatSession.
         */
        ClientboundPlayerInfoUpdatePacket.Entry toPacketEntry() {
            return new ClientboundPlayerInfoUpdatePacket.Entry(
                    this.profileId,
                    this.profile,
                    this.listed,
                    this.latency,
                    this.gameMode,
                    this.displayName,
                    this.showHat,
                    this.listOrder,
                    this.chatSession
            );
        }
    }
}
