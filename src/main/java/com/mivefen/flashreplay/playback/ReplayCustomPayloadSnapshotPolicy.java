/*
 * Keeps a bounded list of raw custom payloads for a replay snapshot to re-send, and recognises a
 * few payload kinds directly from their packet bytes. While a snapshot is being processed, every
 * payload is appended. After that, each live payload gets a decision from payloadDecision. A
 * payload can stay generic, or it can get a replacement key so that a newer payload overwrites the
 * stored one with the same key. A stop-tracking payload instead deletes the stored state for its
 * plot coordinate. Recognition reads a VarInt id length, then the id bytes, then a big-endian
 * body.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import net.minecraft.resources.Identifier;

final class ReplayCustomPayloadSnapshotPolicy {
    private static final Identifier EPICFIGHT_CLIENT_BOUND_UPDATE_PLAYER_INPUT =
            Identifier.fromNamespaceAndPath("epicfight", "client_bound_update_player_input");
    private static final byte[] EPICFIGHT_CLIENT_BOUND_UPDATE_PLAYER_INPUT_ID =
            "epicfight:client_bound_update_player_input".getBytes(StandardCharsets.UTF_8);
    /**
     * The recognised body holds three ints. Only the first one, the entity id, is read, but all
     * twelve bytes must be present.
     */
    private static final int EPICFIGHT_PLAYER_INPUT_BODY_BYTES = Integer.BYTES * 3;

    private static final Identifier SABLE_START_TRACKING =
            Identifier.fromNamespaceAndPath("sable", "start_tracking_sub_level");
    private static final Identifier SABLE_FINALIZE =
            Identifier.fromNamespaceAndPath("sable", "finalize_sub_level");
    private static final Identifier SABLE_STOP_TRACKING =
            Identifier.fromNamespaceAndPath("sable", "stop_tracking_sub_level");
    private static final Identifier SABLE_CHANGE_BOUNDS =
            Identifier.fromNamespaceAndPath("sable", "change_bounds_sublevel");
    private static final Identifier SABLE_SNAPSHOT_INFO =
            Identifier.fromNamespaceAndPath("sable", "snapshot_info_packet");
    private static final Identifier SABLE_SNAPSHOT =
            Identifier.fromNamespaceAndPath("sable", "snapshot_packet");

    /**
     * Raw UTF-8 forms of the sub-level ids, compared byte for byte with the packet prefix so that
     * no payload has to be decoded. Each one pairs with the Identifier that has the same suffix.
     */
    private static final byte[] SABLE_START_TRACKING_ID =
            "sable:start_tracking_sub_level".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SABLE_FINALIZE_ID =
            "sable:finalize_sub_level".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SABLE_STOP_TRACKING_ID =
            "sable:stop_tracking_sub_level".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SABLE_CHANGE_BOUNDS_ID =
            "sable:change_bounds_sublevel".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SABLE_SNAPSHOT_INFO_ID =
            "sable:snapshot_info_packet".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SABLE_SNAPSHOT_ID =
            "sable:snapshot_packet".getBytes(StandardCharsets.UTF_8);

    private ReplayCustomPayloadSnapshotPolicy() {
    }

    /**
     * While a snapshot is being processed, payloads are appended without de-duplication and
     * without the size cap, so all of the snapshot's own payloads are kept. Otherwise this defers
     * to the live rules.
     */
    static void trackSnapshotPayload(
            List<ReplayRawCustomPayload> trackedPayloads,
            ReplayRawCustomPayload payload,
            boolean processingSnapshot,
            int maxTrackedPayloads) {
        Objects.requireNonNull(trackedPayloads, "trackedPayloads");
        Objects.requireNonNull(payload, "payload");
        if (processingSnapshot) {
            trackedPayloads.add(payload);
            return;
        }
        trackLivePayload(trackedPayloads, payload, maxTrackedPayloads);
    }

    /**
     * Edits the caller's list in place. A recognised payload replaces the newest entry with the
     * same key. A payload with a new key, or a generic one, is appended while the list is under
     * maxTrackedPayloads. At the cap, only start, finalize and change-bounds payloads may take the
     * slot of the oldest generic entry; anything else is silently dropped.
     */
    static void trackLivePayload(List<ReplayRawCustomPayload> trackedPayloads, ReplayRawCustomPayload payload,
            int maxTrackedPayloads) {
        Objects.requireNonNull(trackedPayloads, "trackedPayloads");
        Objects.requireNonNull(payload, "payload");
        SnapshotPayloadDecision decision = payloadDecision(payload);
        if (decision.removePlotState()) {
            // A stop-tracking payload is never stored itself. It removes every start, finalize and
            // change-bounds entry whose plot coordinate equals its own.
            trackedPayloads.removeIf(existing -> sablePlotStateMatches(existing, decision.replacementKey()));
            return;
        }
        Optional<SnapshotPayloadKey> replacementKey = decision.replacementKey();
        if (replacementKey.isPresent()) {
            // Scans from the end so the most recently stored match is the one overwritten, and the
            // order of the list is otherwise unchanged.
            for (int i = trackedPayloads.size() - 1; i >= 0; i--) {
                if (replacementKey.equals(replacementKey(trackedPayloads.get(i)))) {
                    trackedPayloads.set(i, payload);
                    return;
                }
            }
        }
        if (trackedPayloads.size() < maxTrackedPayloads) {
            trackedPayloads.add(payload);
        } else if (decision.evictGenericWhenFull()) {
            for (int i = 0; i < trackedPayloads.size(); i++) {
                // An entry with no key counts as generic: it is unrecognised, from the config
                // phase, or recognised but too short to carry its coordinate or entity id.
                if (replacementKey(trackedPayloads.get(i)).isEmpty()) {
                    trackedPayloads.set(i, payload);
                    return;
                }
            }
        }
    }

    private static Optional<SnapshotPayloadKey> replacementKey(ReplayRawCustomPayload payload) {
        return payloadDecision(payload).replacementKey();
    }

    /**
     * Player-input payloads are checked first. Their key is the entity id, so a later input for
     * the same entity replaces the earlier one.
     */
    private static SnapshotPayloadDecision payloadDecision(ReplayRawCustomPayload payload) {
        OptionalInt epicFightEntityId = epicFightPlayerInputEntityId(payload);
        if (epicFightEntityId.isPresent()) {
            return SnapshotPayloadDecision.replace(
                    new SnapshotPayloadKey(EPICFIGHT_CLIENT_BOUND_UPDATE_PLAYER_INPUT, epicFightEntityId.getAsInt()),
                    false);
        }
        SablePayload sablePayload = sablePayload(payload);
        if (sablePayload == null) {
            return SnapshotPayloadDecision.none();
        }
        // A stop-tracking payload whose coordinate could not be read falls through to none() and
        // is then stored as a generic payload.
        if (SABLE_STOP_TRACKING.equals(sablePayload.id())
                && sablePayload.plotCoordinate().isPresent()) {
            return SnapshotPayloadDecision.removePlot(
                    new SnapshotPayloadKey(SABLE_STOP_TRACKING, sablePayload.plotCoordinate().getAsLong()));
        }
        // Each of these three ids has its own key space. A newer start-tracking payload for plot 5
        // replaces the older start-tracking payload for plot 5, but not the finalize payload for
        // plot 5.
        if ((SABLE_START_TRACKING.equals(sablePayload.id())
                        || SABLE_FINALIZE.equals(sablePayload.id())
                        || SABLE_CHANGE_BOUNDS.equals(sablePayload.id()))
                && sablePayload.plotCoordinate().isPresent()) {
            return SnapshotPayloadDecision.replace(
                    new SnapshotPayloadKey(sablePayload.id(), sablePayload.plotCoordinate().getAsLong()),
                    true);
        }
        if (SABLE_SNAPSHOT_INFO.equals(sablePayload.id()) || SABLE_SNAPSHOT.equals(sablePayload.id())) {
            // The discriminator is fixed at 0, so on the live path each new snapshot-info or
            // snapshot payload replaces the newest stored one of the same kind.
            return SnapshotPayloadDecision.replace(new SnapshotPayloadKey(sablePayload.id(), 0L), false);
        }
        return SnapshotPayloadDecision.none();
    }

    /**
     * Matches on the coordinate alone, across all three plot-state ids. A missing stop key or an
     * unreadable coordinate never matches.
     */
    private static boolean sablePlotStateMatches(ReplayRawCustomPayload payload, Optional<SnapshotPayloadKey> stopKey) {
        if (stopKey.isEmpty()) {
            return false;
        }
        SablePayload sablePayload = sablePayload(payload);
        if (sablePayload == null || sablePayload.plotCoordinate().isEmpty()) {
            return false;
        }
        if (!SABLE_START_TRACKING.equals(sablePayload.id())
                && !SABLE_FINALIZE.equals(sablePayload.id())
                && !SABLE_CHANGE_BOUNDS.equals(sablePayload.id())) {
            return false;
        }
        return sablePayload.plotCoordinate().getAsLong() == stopKey.get().discriminator();
    }

    /**
     * Returns null for config-phase or unrecognised payloads. payloadIdMatch requires the exact
     * length and bytes, so at most one of these ids can match.
     */
    private static SablePayload sablePayload(ReplayRawCustomPayload payload) {
        if (payload.configPhase()) {
            return null;
        }
        byte[] bytes = payload.packetBytes();
        Optional<PayloadIdMatch> start = payloadIdMatch(bytes, SABLE_START_TRACKING_ID);
        if (start.isPresent()) {
            // The coordinate is an 8-byte big-endian long read right after the id. It is empty
            // when fewer than 8 body bytes remain.
            return new SablePayload(SABLE_START_TRACKING, readLong(bytes, start.get().bodyOffset()));
        }
        Optional<PayloadIdMatch> finalize = payloadIdMatch(bytes, SABLE_FINALIZE_ID);
        if (finalize.isPresent()) {
            return new SablePayload(SABLE_FINALIZE, readLong(bytes, finalize.get().bodyOffset()));
        }
        Optional<PayloadIdMatch> stop = payloadIdMatch(bytes, SABLE_STOP_TRACKING_ID);
        if (stop.isPresent()) {
            return new SablePayload(SABLE_STOP_TRACKING, readLong(bytes, stop.get().bodyOffset()));
        }
        Optional<PayloadIdMatch> bounds = payloadIdMatch(bytes, SABLE_CHANGE_BOUNDS_ID);
        if (bounds.isPresent()) {
            return new SablePayload(SABLE_CHANGE_BOUNDS, readLong(bytes, bounds.get().bodyOffset()));
        }
        if (payloadIdMatch(bytes, SABLE_SNAPSHOT_INFO_ID).isPresent()) {
            return new SablePayload(SABLE_SNAPSHOT_INFO, OptionalLong.empty());
        }
        if (payloadIdMatch(bytes, SABLE_SNAPSHOT_ID).isPresent()) {
            return new SablePayload(SABLE_SNAPSHOT, OptionalLong.empty());
        }
        return null;
    }

    /**
     * Returns the entity id as the first big-endian int of the body. It returns empty when the
     * payload is from the config phase, the id differs, or the body is shorter than twelve bytes.
     */
    static OptionalInt epicFightPlayerInputEntityId(ReplayRawCustomPayload payload) {
        if (payload.configPhase()) {
            return OptionalInt.empty();
        }
        byte[] bytes = payload.packetBytes();
        Optional<PayloadIdMatch> maybePayloadId = payloadIdMatch(bytes, EPICFIGHT_CLIENT_BOUND_UPDATE_PLAYER_INPUT_ID);
        if (maybePayloadId.isEmpty()) {
            return OptionalInt.empty();
        }
        int bodyOffset = maybePayloadId.get().bodyOffset();
        if (bytes.length < bodyOffset + EPICFIGHT_PLAYER_INPUT_BODY_BYTES) {
            return OptionalInt.empty();
        }
        // Each byte is masked with 0xFF to stop sign extension. For example, bytes 0x00 0x00 0x01
        // 0x02 give (1 << 8) | 2 = 258.
        return OptionalInt.of(
                ((bytes[bodyOffset] & 0xFF) << 24)
                        | ((bytes[bodyOffset + 1] & 0xFF) << 16)
                        | ((bytes[bodyOffset + 2] & 0xFF) << 8)
                        | (bytes[bodyOffset + 3] & 0xFF));
    }

    /**
     * Reads a VarInt id length at offset 0, requires it to equal the expected id's length, then
     * compares the id bytes. For a 30-byte id the length is the single byte 0x1E, so the id
     * occupies bytes 1 to 30 and the body starts at 31.
     */
    private static Optional<PayloadIdMatch> payloadIdMatch(byte[] bytes, byte[] expectedId) {
        Optional<VarIntRead> maybeIdLength = readVarInt(bytes, 0);
        if (maybeIdLength.isEmpty() || maybeIdLength.get().value() != expectedId.length) {
            return Optional.empty();
        }
        int idOffset = maybeIdLength.get().bytesRead();
        int bodyOffset = idOffset + expectedId.length;
        if (bytes.length < bodyOffset) {
            return Optional.empty();
        }
        for (int i = 0; i < expectedId.length; i++) {
            if (bytes[idOffset + i] != expectedId[i]) {
                return Optional.empty();
            }
        }
        return Optional.of(new PayloadIdMatch(bodyOffset));
    }

    private static OptionalLong readLong(byte[] bytes, int offset) {
        if (bytes.length < offset + Long.BYTES) {
            return OptionalLong.empty();
        }
        long value = 0;
        for (int i = 0; i < Long.BYTES; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFFL);
        }
        return OptionalLong.of(value);
    }

    /**
     * Decodes a VarInt: seven bits per byte, lowest group first, where a set high bit means
     * another byte follows. For example, bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300, with
     * bytesRead 2. Returns empty if the bytes run out or no final byte appears within five.
     */
    private static Optional<VarIntRead> readVarInt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int index = offset + i;
            if (index >= bytes.length) {
                return Optional.empty();
            }
            int current = bytes[index] & 0xFF;
            value |= (current & 0x7F) << (7 * i);
            if ((current & 0x80) == 0) {
                return Optional.of(new VarIntRead(value, i + 1));
            }
        }
        return Optional.empty();
    }

    private record VarIntRead(int value, int bytesRead) {
    }

    /**
     * removePlotState is set only by removePlot. evictGenericWhenFull is true only for start,
     * finalize and change-bounds keys.
     */
    private record SnapshotPayloadDecision(
            Optional<SnapshotPayloadKey> replacementKey, boolean removePlotState, boolean evictGenericWhenFull) {
        static SnapshotPayloadDecision none() {
            return new SnapshotPayloadDecision(Optional.empty(), false, false);
        }

        static SnapshotPayloadDecision replace(SnapshotPayloadKey key, boolean evictGenericWhenFull) {
            return new SnapshotPayloadDecision(Optional.of(key), false, evictGenericWhenFull);
        }

        static SnapshotPayloadDecision removePlot(SnapshotPayloadKey key) {
            return new SnapshotPayloadDecision(Optional.of(key), true, false);
        }
    }

    /**
     * discriminator holds the entity id, the plot coordinate, or 0 for the snapshot kinds.
     * Replacement compares keys by equality over both fields.
     */
    private record SnapshotPayloadKey(Identifier payloadId, long discriminator) {
    }

    private record PayloadIdMatch(int bodyOffset) {
    }

    private record SablePayload(Identifier id, OptionalLong plotCoordinate) {
    }
}
