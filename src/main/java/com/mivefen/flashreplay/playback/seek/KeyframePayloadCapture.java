/*
 * Builds schema-v1 keyframe payloads from composed server snapshot bytes and the packets stored
 * beside them. The public live-world entry checks a packet set, and the composer turns its packets
 * into snapshot bytes. Several overloads then pass the work down, filling in defaults such as an
 * empty source list, until captureWithSourceManifest encodes the custom payloads, boss events and
 * tab list into separate packet sections. Every live-world path passes a source collection, even
 * an empty one, and so gets an encoded manifest. The generic capture path passes null instead. No
 * path here fills the registry-snapshot slot.
 */
package com.mivefen.flashreplay.playback.seek;

import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.io.ReplayLiveSnapshotFrameComposer;
import com.mivefen.flashreplay.io.ReplayReader;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;

import io.netty.buffer.ByteBuf;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

import org.jetbrains.annotations.Nullable;

/** Captures server-authored replay bytes into a schema-v1 keyframe payload. */
public final class KeyframePayloadCapture {
    private KeyframePayloadCapture() {}

    /**
     * Composes the packet set's configuration and game packets into a live-world snapshot through
     * {@link ReplayLiveSnapshotFrameComposer}. The packet set must have complete live-world sources and a tab-list
     * packet is required.
     */
    public static KeyframePayloadV1 captureLiveWorld(ReplayReader reader,
        RegistryAccess registryAccess,
        StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec,
        KeyframeLiveSnapshotPacketSet packetSet,
        StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
        List<ReplayRawCustomPayload> customPacketsInSnapshot,
        List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
        @Nullable Packet<? super ClientGamePacketListener> tabListPacket) {
        Objects.requireNonNull(packetSet, "packetSet");
        // The packet set is checked before any composing work starts, so an incomplete set fails
        // here rather than after its packets have been encoded.
        packetSet.requireCompleteLiveWorldSources();
        // The lower overloads accept a null tab list and write an empty tab-list section.
        // KeyframePayloadReadiness requires that section to hold exactly one packet, so a public
        // live capture without one could never pass the readiness check.
        if (tabListPacket == null) {
            throw new IllegalArgumentException("Complete live keyframe snapshots require a tab-list packet");
        }
        return captureLiveWorldFromPacketSet(reader, registryAccess, configurationPacketCodec, packetSet,
            gamePacketCodec, customPacketsInSnapshot, bossEventPackets, tabListPacket);
    }

    /**
     * Separated from the public entry so the argument checks run first. It hands the composer the
     * configuration packets, then the game packets before the local player, the local player
     * snapshot, and the game packets after it. The set's own sources become the manifest.
     */
    private static KeyframePayloadV1 captureLiveWorldFromPacketSet(ReplayReader reader,
        RegistryAccess registryAccess,
        StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec,
        KeyframeLiveSnapshotPacketSet packetSet,
        StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
        List<ReplayRawCustomPayload> customPacketsInSnapshot,
        List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
        @Nullable Packet<? super ClientGamePacketListener> tabListPacket) {
        // Unlike the explicit-packet overload below, this composer call also receives the local
        // player snapshot between the two game packet lists.
        byte[] liveServerSnapshot = ReplayLiveSnapshotFrameComposer.compose(reader, registryAccess,
            configurationPacketCodec, packetSet.configurationPackets(),
            gamePacketCodec, packetSet.preLocalPlayerGamePackets(), packetSet.localPlayerSnapshot(),
            packetSet.postLocalPlayerGamePackets());
        return captureLiveWorld(liveServerSnapshot, customPacketsInSnapshot, bossEventPackets, tabListPacket,
            packetSet.sources(), registryAccess, gamePacketCodec);
    }

    /** Composes explicit configuration and game packets into a live-world snapshot with an empty source list. */
    static KeyframePayloadV1 captureLiveWorld(
            ReplayReader reader,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec,
            List<? extends Packet<? super ClientConfigurationPacketListener>> configurationPackets,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
            List<? extends Packet<? super ClientGamePacketListener>> gamePackets,
            List<ReplayRawCustomPayload> customPacketsInSnapshot,
            List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
            @Nullable Packet<? super ClientGamePacketListener> tabListPacket) {
        // An empty source list still reaches captureWithSourceManifest as non-null, so the payload
        // carries an encoded manifest for zero sources rather than no manifest.
        return captureLiveWorld(reader, registryAccess, configurationPacketCodec, configurationPackets,
            gamePacketCodec, gamePackets, customPacketsInSnapshot, bossEventPackets, tabListPacket, List.of());
    }

    /** Composes explicit configuration and game packets into a live-world snapshot. */
    static KeyframePayloadV1 captureLiveWorld(
            ReplayReader reader,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec,
            List<? extends Packet<? super ClientConfigurationPacketListener>> configurationPackets,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
            List<? extends Packet<? super ClientGamePacketListener>> gamePackets,
            List<ReplayRawCustomPayload> customPacketsInSnapshot,
            List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
            @Nullable Packet<? super ClientGamePacketListener> tabListPacket,
            Collection<KeyframeSnapshotSource> snapshotSources) {
        // This compose call takes a single game packet list with no local-player split. Ordering
        // is entirely up to the caller's list.
        byte[] liveServerSnapshot = ReplayLiveSnapshotFrameComposer.compose(reader, registryAccess, configurationPacketCodec,
            configurationPackets, gamePacketCodec, gamePackets);
        return captureLiveWorld(liveServerSnapshot, customPacketsInSnapshot, bossEventPackets, tabListPacket,
            snapshotSources, registryAccess, gamePacketCodec);
    }

    /** Captures already-composed live snapshot bytes with an empty source list. */
    static KeyframePayloadV1 captureLiveWorld(
            byte[] liveServerSnapshot,
            List<ReplayRawCustomPayload> customPacketsInSnapshot,
            List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
            @Nullable Packet<? super ClientGamePacketListener> tabListPacket,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec) {
        // Passes List.of() rather than null, which keeps a manifest in the payload. The two
        // overloads differ only in where the sources come from.
        return captureLiveWorld(liveServerSnapshot, customPacketsInSnapshot, bossEventPackets, tabListPacket,
            List.of(), registryAccess, gamePacketCodec);
    }

    /** Captures already-composed live snapshot bytes with an explicit source manifest. */
    static KeyframePayloadV1 captureLiveWorld(
            byte[] liveServerSnapshot,
            List<ReplayRawCustomPayload> customPacketsInSnapshot,
            List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
            @Nullable Packet<? super ClientGamePacketListener> tabListPacket,
            Collection<KeyframeSnapshotSource> snapshotSources,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec) {
        // An empty snapshot would disappear entirely from KeyframePayloadCodec output, because
        // writeSection skips zero-length sections. It would also fail the readiness rule that the
        // server snapshot be non-empty.
        if (liveServerSnapshot == null || liveServerSnapshot.length == 0) {
            throw new IllegalArgumentException("Live keyframe snapshot bytes must not be empty");
        }
        // The origin is fixed to LIVE_WORLD on every live path, which is the only origin value
        // KeyframePayloadReadiness accepts.
        return captureWithSourceManifest(KeyframeSnapshotOrigin.LIVE_WORLD, liveServerSnapshot, customPacketsInSnapshot,
            bossEventPackets, tabListPacket, registryAccess, gamePacketCodec, snapshotSources);
    }

    /** Captures the given snapshot bytes and packets into a v1 payload without a source manifest. */
    public static KeyframePayloadV1 capture(
            KeyframeSnapshotOrigin snapshotOrigin,
            byte[] serverSnapshot,
            List<ReplayRawCustomPayload> customPacketsInSnapshot,
            List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
            @Nullable Packet<? super ClientGamePacketListener> tabListPacket,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec) {
        // Null, not an empty list, is passed as the source collection, so the resulting payload
        // has no source manifest at all.
        return captureWithSourceManifest(snapshotOrigin, serverSnapshot, customPacketsInSnapshot, bossEventPackets,
            tabListPacket, registryAccess, gamePacketCodec, null);
    }

    private static KeyframePayloadV1 captureWithSourceManifest(
            KeyframeSnapshotOrigin snapshotOrigin,
            byte[] serverSnapshot,
            List<ReplayRawCustomPayload> customPacketsInSnapshot,
            List<? extends Packet<? super ClientGamePacketListener>> bossEventPackets,
            @Nullable Packet<? super ClientGamePacketListener> tabListPacket,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
            @Nullable Collection<KeyframeSnapshotSource> snapshotSources) {
        // Each custom payload is rebuilt around a clone of its bytes, keeping its config-phase
        // flag, so the encoder works on copies rather than on the caller's arrays.
        List<ReplayRawCustomPayload> customPacketCopies = customPacketsInSnapshot.stream()
            .map(packet -> new ReplayRawCustomPayload(packet.packetBytes().clone(), packet.configPhase()))
            .toList();
        // Custom payloads are encoded with their own stream codec over a registry-aware buffer
        // decorator. Boss events and the tab list use the game packet codec instead.
        byte[] customPacketsSection = KeyframePacketSectionCodec.encode(
            ReplayByteBufs.decorator(registryAccess), ReplayRawCustomPayload.STREAM_CODEC, customPacketCopies);
        // List.copyOf makes an unmodifiable snapshot of the list and throws on any null element.
        List<Packet<? super ClientGamePacketListener>> bossPackets = List.copyOf(bossEventPackets);
        byte[] bossEventsSection = KeyframePacketSectionCodec.encode(gamePacketCodec, bossPackets);
        // A null tab-list packet becomes an empty list, so the tab-list section is encoded with
        // zero packets.
        List<Packet<? super ClientGamePacketListener>> tabListPackets = tabListPacket == null ? List.of() : List.of(tabListPacket);
        byte[] tabListSection = KeyframePacketSectionCodec.encode(gamePacketCodec, tabListPackets);
        // The sixth argument, the registry snapshot, is null on every path through this class.
        return new KeyframePayloadV1(snapshotOrigin, serverSnapshot, customPacketsSection, bossEventsSection, tabListSection,
            null, snapshotSources == null ? null : KeyframeSnapshotSourceManifest.encode(snapshotSources));
    }
}
