/*
 * Assembles one player-info update packet that describes every player the client currently knows
 * about, so a replay can start with a full player list. Players are gathered in three passes:
 * tab-listed infos, then other online infos, then players loaded in the level. Each player is
 * turned into a Candidate and fed to a PlayerEntryMerger, which keeps one entry per key. A player
 * seen in an earlier pass keeps that first row unless a later pass brings a profile with
 * properties and no row with properties has been stored yet.
 */
package com.mivefen.flashreplay.record;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.GameType;

/**
 * Builds a replay-local {@link ClientboundPlayerInfoUpdatePacket} for the initial snapshot.
 *
 * <p>Keeps one row per player from the first sighting, but upgrades it later with a row that
 * carries profile properties.</p>
 */
final class SnapshotPlayerInfoBuilder {
    /**
     * Every entry is written with all of these actions, so each row carries a game mode, listed
     * flag, latency, display name, hat flag and list order, including rows built for players that
     * have no PlayerInfo.
     */
    private static final EnumSet<ClientboundPlayerInfoUpdatePacket.Action> SNAPSHOT_ACTIONS = EnumSet.of(
            ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_HAT,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LIST_ORDER);
    /**
     * Latency given to loaded players that have no PlayerInfo, since there is no measured value to
     * copy.
     */
    private static final int NO_TAB_LIST_LATENCY = 0;

    private SnapshotPlayerInfoBuilder() {}

    /**
     * Reads the connection's listed and online infos and the level's players, then delegates to
     * the three-iterable build.
     */
    static ClientboundPlayerInfoUpdatePacket build(ClientPacketListener connection, ClientLevel level) {
        // Lazy view: each iteration re-streams level.players() and snapshots every player through
        // LoadedPlayerSnapshot.from at that moment, so players are read when the merge loop runs,
        // not here.
        Iterable<LoadedPlayerSnapshot> loadedPlayers = () -> level.players().stream()
                .map(LoadedPlayerSnapshot::from)
                .iterator();
        return build(connection.getListedOnlinePlayers(), connection.getOnlinePlayers(), loadedPlayers);
    }

    /**
     * Pass order decides which row survives for a player. For example, a player in both the tab
     * list and the online set, without properties, keeps its listed=true row because the later
     * online row is dropped as a duplicate.
     */
    static ClientboundPlayerInfoUpdatePacket build(
            Iterable<PlayerInfo> tabListedPlayers,
            Iterable<PlayerInfo> onlinePlayers,
            Iterable<LoadedPlayerSnapshot> loadedPlayers) {
        // Created with an empty entry list; the merged entries are assigned to the entries field
        // afterwards.
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(SNAPSHOT_ACTIONS, List.of());
        PlayerEntryMerger merger = new PlayerEntryMerger();

        // First: tab-list-visible players.
        for (PlayerInfo tabListed : tabListedPlayers) {
            merger.offer(fromPlayerInfo(tabListed, true));
        }

        // Next: any other online PlayerInfo, marked as not listed.
        for (PlayerInfo online : onlinePlayers) {
            merger.offer(fromPlayerInfo(online, false));
        }

        // Finally: players loaded in the level, including those without a PlayerInfo.
        for (LoadedPlayerSnapshot loaded : loadedPlayers) {
            merger.offer(fromLoadedPlayer(loaded));
        }

        // The packet receives the merger's own list, not a copy.
        packet.entries = merger.toEntryList();
        return packet;
    }

    /**
     * The dedup key and the entry's profile id both come from the info's profile, and properties
     * are detected on that same profile.
     */
    private static Candidate fromPlayerInfo(PlayerInfo info, boolean listed) {
        GameProfile profile = info.getProfile();
        return new Candidate(
                profile.id(),
                profile.id(),
                profile,
                listed,
                hasTextureProperties(profile),
                info.getLatency(),
                info.getGameMode(),
                info.getTabListDisplayName(),
                showHat(info),
                listOrder(info));
    }

    /**
     * Builds a non-listed row for a player entity found in the level.
     */
    private static Candidate fromLoadedPlayer(LoadedPlayerSnapshot player) {
        PlayerInfo info = player.playerInfo();
        GameProfile entryProfile = player.entryProfile();
        // Without a PlayerInfo, the row uses the entity's UUID as key and id, zero latency, the
        // default game mode, the entity's own display name and list order 0. It counts as having
        // no properties even if the entity profile has some, so such a row cannot upgrade an
        // existing one.
        if (info == null) {
            return new Candidate(
                    player.playerId(),
                    player.playerId(),
                    entryProfile,
                    false,
                    false,
                    NO_TAB_LIST_LATENCY,
                    GameType.DEFAULT_MODE,
                    player.displayName(),
                    player.showHat(),
                    0);
        }
        // With a PlayerInfo, the key is the info profile's id, so this row merges with the
        // tab-list and online rows for the same player. The entry id, profile and property check
        // come from the entity's own profile.
        GameProfile infoProfile = info.getProfile();
        return new Candidate(
                infoProfile.id(),
                player.playerId(),
                entryProfile,
                false,
                hasTextureProperties(entryProfile),
                info.getLatency(),
                info.getGameMode(),
                info.getTabListDisplayName(),
                showHat(info),
                listOrder(info));
    }

    /**
     * Values read from a client player entity; playerInfo may be null, which fromLoadedPlayer
     * handles separately.
     */
    record LoadedPlayerSnapshot(
            UUID playerId,
            GameProfile entryProfile,
            PlayerInfo playerInfo,
            Component displayName,
            boolean showHat
    ) {
        /**
         * Captures the entity's UUID, game profile, PlayerInfo, display name and whether its hat
         * model part is shown.
         */
        private static LoadedPlayerSnapshot from(AbstractClientPlayer player) {
            PlayerInfo info = player.getPlayerInfo();
            GameProfile entryProfile = player.getGameProfile();
            return new LoadedPlayerSnapshot(
                    player.getUUID(),
                    entryProfile,
                    info,
                    player.getDisplayName(),
                    SnapshotPlayerInfoBuilder.showHat(player));
        }
    }

    /**
     * One prospective packet row plus what the merger needs: dedupKey groups rows for the same
     * player, hasProperties decides upgrades, and the remaining fields are copied into the entry.
     */
    record Candidate(
            UUID dedupKey,
            UUID entryProfileId,
            GameProfile profile,
            boolean listed,
            boolean hasProperties,
            int latency,
            GameType gameMode,
            Component displayName,
            boolean showHat,
            int listOrder
    ) {
        /**
         * Shorter form that defaults showHat to true and listOrder to 0.
         */
        Candidate(
                UUID dedupKey,
                UUID entryProfileId,
                GameProfile profile,
                boolean listed,
                boolean hasProperties,
                int latency,
                GameType gameMode,
                Component displayName
        ) {
            this(dedupKey, entryProfileId, profile, listed, hasProperties, latency, gameMode, displayName, true, 0);
        }

        /**
         * Builds a packet entry whose profile id is entryProfileId, not dedupKey; the last Entry
         * argument is passed as null.
         */
        ClientboundPlayerInfoUpdatePacket.Entry toEntry() {
            return new ClientboundPlayerInfoUpdatePacket.Entry(
                    entryProfileId,
                    profile,
                    listed,
                    latency,
                    gameMode,
                    displayName,
                    showHat,
                    listOrder,
                    null);
        }
    }

    /**
     * Keeps one snapshot entry per {@code dedupKey}. Later rows with properties replace an earlier
     * row without them; a later row without properties never replaces a stored one, and a stored row
     * that already has properties is not replaced again.
     */
    static final class PlayerEntryMerger {
        /**
         * Rows in insertion order; an upgraded row is appended at the end after its old row is
         * removed, so it changes position.
         */
        private final List<ClientboundPlayerInfoUpdatePacket.Entry> entries = new ArrayList<>();
        /**
         * Every key offered so far, whether or not its row was kept.
         */
        private final Set<UUID> seen = new HashSet<>();
        /**
         * Keys whose stored row came from a candidate with properties; once a key is here, it
         * accepts no further rows.
         */
        private final Set<UUID> resolvedWithProperties = new HashSet<>();

        /**
         * Worked example: key K is first offered without properties and is stored. A second offer
         * without properties is ignored. A third with properties removes the old row, appends the
         * new one and marks K resolved, so a fourth with properties is ignored.
         */
        void offer(Candidate candidate) {
            UUID key = candidate.dedupKey();
            // Set.add returns true only when the key was absent, which doubles as the
            // first-sighting test.
            boolean firstSighting = seen.add(key);
            if (!firstSighting && !canUpgrade(candidate, key)) {
                return;
            }

            if (!firstSighting) {
                // Removes stored rows whose entry profile id equals this key before the
                // replacement is added.
                entries.removeIf(existing -> existing.profileId().equals(candidate.dedupKey()));
            }
            entries.add(candidate.toEntry());
            // A first sighting that already has properties is marked resolved at once and can
            // never be replaced.
            if (candidate.hasProperties()) {
                resolvedWithProperties.add(key);
            }
        }

        private boolean canUpgrade(Candidate candidate, UUID key) {
            return candidate.hasProperties() && !resolvedWithProperties.contains(key);
        }

        /**
         * Returns the live list, so offers made after this call would also change it.
         */
        List<ClientboundPlayerInfoUpdatePacket.Entry> toEntryList() {
            return entries;
        }
    }

    /**
     * Properties count as present when the profile's property map has any entry at all, whatever
     * its name.
     */
    private static boolean hasTextureProperties(GameProfile profile) {
        return !profile.properties().isEmpty();
    }

    private static boolean showHat(PlayerInfo info) {
        return info.showHat();
    }

    private static int listOrder(PlayerInfo info) {
        return info.getTabListOrder();
    }

    /**
     * Reads whether the entity's hat layer is shown; used through LoadedPlayerSnapshot for loaded
     * players.
     */
    private static boolean showHat(AbstractClientPlayer player) {
        return player.isModelPartShown(PlayerModelPart.HAT);
    }
}
