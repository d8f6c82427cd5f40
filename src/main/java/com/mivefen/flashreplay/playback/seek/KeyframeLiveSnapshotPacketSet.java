/*
 * Collects the packets needed to rebuild a live world for a keyframe: configuration packets, game
 * packets split into those sent before and after the local player, and the local player snapshot.
 * Each group is tagged with the snapshot source it came from. The Builder accepts each source
 * once, and LOCAL_PLAYER only through addLocalPlayer. LOGIN game packets go to the pre-player list
 * and all other game packets go to the post-player list. build freezes the lists into immutable
 * copies, and buildCompleteLiveWorld also fails if any source in
 * KeyframeSnapshotSource.requiredLiveWorldSources is absent.
 */
package com.mivefen.flashreplay.playback.seek;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

import org.jetbrains.annotations.Nullable;

/**
 * Live-world protocol snapshot for a keyframe.
 *
 * <p>Game packets are split around the local player: login packets go before it, all other game
 * packets (including the local player's state packets) go after it.</p>
 */
public final class KeyframeLiveSnapshotPacketSet {
    private final List<Packet<? super ClientConfigurationPacketListener>> configurationPackets;
    private final List<Packet<? super ClientGamePacketListener>> preLocalPlayerGamePackets;
    private final KeyframeLocalPlayerSnapshot localPlayerSnapshot;
    private final List<Packet<? super ClientGamePacketListener>> postLocalPlayerGamePackets;
    /**
     * Records which sources were added; completeness is checked against this set.
     */
    private final EnumSet<KeyframeSnapshotSource> sources;

    /**
     * Takes immutable copies of the builder's lists, so later builder calls cannot change a built
     * set. List.copyOf also rejects any null packet at this point.
     */
    private KeyframeLiveSnapshotPacketSet(
            List<Packet<? super ClientConfigurationPacketListener>> configurationPackets,
            List<Packet<? super ClientGamePacketListener>> preLocalPlayerGamePackets,
            @Nullable KeyframeLocalPlayerSnapshot localPlayerSnapshot,
            List<Packet<? super ClientGamePacketListener>> postLocalPlayerGamePackets,
            Collection<KeyframeSnapshotSource> sources
    ) {
        this.configurationPackets = List.copyOf(configurationPackets);
        this.preLocalPlayerGamePackets = List.copyOf(preLocalPlayerGamePackets);
        // Null when addLocalPlayer was never called.
        this.localPlayerSnapshot = localPlayerSnapshot;
        this.postLocalPlayerGamePackets = List.copyOf(postLocalPlayerGamePackets);
        this.sources = copySources(sources);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Packet<? super ClientConfigurationPacketListener>> configurationPackets() {
        return configurationPackets;
    }

    /**
     * Places the pre-player list first, so login packets lead. For example, 2 login packets and 3
     * others give 5 packets with the login ones at indexes 0 and 1. A new list is built on each
     * call.
     */
    public List<Packet<? super ClientGamePacketListener>> gamePackets() {
        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>(
                preLocalPlayerGamePackets.size() + postLocalPlayerGamePackets.size());
        packets.addAll(preLocalPlayerGamePackets);
        packets.addAll(postLocalPlayerGamePackets);
        return List.copyOf(packets);
    }

    public List<Packet<? super ClientGamePacketListener>> preLocalPlayerGamePackets() {
        return preLocalPlayerGamePackets;
    }

    @Nullable
    public KeyframeLocalPlayerSnapshot localPlayerSnapshot() {
        return localPlayerSnapshot;
    }

    public List<Packet<? super ClientGamePacketListener>> postLocalPlayerGamePackets() {
        return postLocalPlayerGamePackets;
    }

    /**
     * Returns a mutable copy, so callers cannot change this set's sources.
     */
    public EnumSet<KeyframeSnapshotSource> sources() {
        return copySources(sources);
    }

    /**
     * Removes the recorded sources from the required set; an empty result means the snapshot is
     * complete.
     */
    public EnumSet<KeyframeSnapshotSource> missingRequiredLiveWorldSources() {
        EnumSet<KeyframeSnapshotSource> missing = KeyframeSnapshotSource.requiredLiveWorldSources();
        missing.removeAll(sources);
        return missing;
    }

    public boolean coversRequiredLiveWorldSources() {
        return sources.containsAll(KeyframeSnapshotSource.requiredLiveWorldSources());
    }

    /**
     * Throws IllegalStateException that names the missing sources.
     */
    public void requireCompleteLiveWorldSources() {
        EnumSet<KeyframeSnapshotSource> missing = missingRequiredLiveWorldSources();
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Incomplete live keyframe snapshot sources: missing " + missing);
        }
    }

    /**
     * EnumSet.copyOf cannot infer the enum type from an empty plain collection and throws, so null
     * or empty input goes to noneOf instead.
     */
    private static EnumSet<KeyframeSnapshotSource> copySources(@Nullable Collection<KeyframeSnapshotSource> sources) {
        return sources == null || sources.isEmpty()
                ? EnumSet.noneOf(KeyframeSnapshotSource.class)
                : EnumSet.copyOf(sources);
    }

    public static final class Builder {
        private final List<Packet<? super ClientConfigurationPacketListener>> configurationPackets = new ArrayList<>();
        private final List<Packet<? super ClientGamePacketListener>> preLocalPlayerGamePackets = new ArrayList<>();
        @Nullable private KeyframeLocalPlayerSnapshot localPlayerSnapshot = null;
        private final List<Packet<? super ClientGamePacketListener>> postLocalPlayerGamePackets = new ArrayList<>();
        private final EnumSet<KeyframeSnapshotSource> sources = EnumSet.noneOf(KeyframeSnapshotSource.class);

        private Builder() {
        }

        /**
         * Accepts any source. The source is recorded before packets is null-checked, so a null
         * list still leaves the source marked as added on this builder.
         */
        public Builder addConfiguration(
                KeyframeSnapshotSource source,
                List<? extends Packet<? super ClientConfigurationPacketListener>> packets
        ) {
            addSource(source);
            configurationPackets.addAll(Objects.requireNonNull(packets, "packets"));
            return this;
        }

        /**
         * LOCAL_PLAYER is refused here because it must carry a snapshot record. LOGIN packets go
         * before the player and all others after.
         */
        public Builder addGame(KeyframeSnapshotSource source, List<? extends Packet<? super ClientGamePacketListener>> packets) {
            if (source == KeyframeSnapshotSource.LOCAL_PLAYER) {
                throw new IllegalArgumentException("LOCAL_PLAYER requires addLocalPlayer(...) action payload");
            }
            addSource(source);
            if (source == KeyframeSnapshotSource.LOGIN) {
                preLocalPlayerGamePackets.addAll(Objects.requireNonNull(packets, "packets"));
            } else {
                postLocalPlayerGamePackets.addAll(Objects.requireNonNull(packets, "packets"));
            }
            return this;
        }

        /**
         * Same as the two-argument form with no state packets.
         */
        public Builder addLocalPlayer(KeyframeLocalPlayerSnapshot localPlayerSnapshot) {
            return addLocalPlayer(localPlayerSnapshot, List.of());
        }

        /**
         * Both arguments are checked before the source is recorded. The state packets are appended
         * after any game packets already in the post-player list, so their position depends on
         * call order.
         */
        public Builder addLocalPlayer(
                KeyframeLocalPlayerSnapshot localPlayerSnapshot,
                List<? extends Packet<? super ClientGamePacketListener>> localPlayerStatePackets
        ) {
            Objects.requireNonNull(localPlayerSnapshot, "localPlayerSnapshot");
            Objects.requireNonNull(localPlayerStatePackets, "localPlayerStatePackets");
            addSource(KeyframeSnapshotSource.LOCAL_PLAYER);
            this.localPlayerSnapshot = localPlayerSnapshot;
            postLocalPlayerGamePackets.addAll(localPlayerStatePackets);
            return this;
        }

        public KeyframeLiveSnapshotPacketSet build() {
            return new KeyframeLiveSnapshotPacketSet(
                    configurationPackets,
                    preLocalPlayerGamePackets,
                    localPlayerSnapshot,
                    postLocalPlayerGamePackets,
                    sources
            );
        }

        /**
         * Builds first and then checks, so an incomplete set throws IllegalStateException instead
         * of being returned.
         */
        public KeyframeLiveSnapshotPacketSet buildCompleteLiveWorld() {
            KeyframeLiveSnapshotPacketSet packetSet = build();
            packetSet.requireCompleteLiveWorldSources();
            return packetSet;
        }

        /**
         * EnumSet.add returns false if the source is already present, so adding it a second time
         * throws, for example calling addGame(LOGIN, ...) twice. Configuration and game additions
         * share this set, so one source cannot feed both.
         */
        private void addSource(KeyframeSnapshotSource source) {
            Objects.requireNonNull(source, "source");
            if (!sources.add(source)) {
                throw new IllegalArgumentException("Duplicate live snapshot source: " + source);
            }
        }
    }
}
