/*
 * Decides whether an encoded keyframe payload is complete enough to restore, and answers false
 * rather than throwing. It walks the same version-byte and tag/length framing as
 * KeyframePayloadCodec but skips over section bodies instead of copying them. The three packet
 * sections get a count-and-length framing check, and the manifest is copied for its own check.
 * Each known tag may appear at most once, the registry snapshot is optional, and unknown tags are
 * passed over. Any framing error thrown by the cursor becomes false.
 */
package com.mivefen.flashreplay.playback.seek;

/**
 * Structural readiness checks for keyframe payloads.
 *
 * <p>This does not decode vanilla Minecraft packet IDs or payloads. It only checks that the keyframe has the required v1
 * sections, that the packet sections have complete count and length framing, and that the origin and source manifest
 * describe a complete live-world snapshot.</p>
 */
public final class KeyframePayloadReadiness {
    /**
     * These values must match KeyframePayloadCodec's tags, since this class reads what that codec
     * writes.
     */
    private static final int TAG_SERVER_SNAPSHOT = 1;
    private static final int TAG_CUSTOM_PACKETS_IN_SNAPSHOT = 2;
    private static final int TAG_BOSS_EVENTS = 3;
    private static final int TAG_TAB_LIST = 4;
    private static final int TAG_REGISTRY_SNAPSHOT = 5;
    private static final int TAG_SNAPSHOT_ORIGIN = 6;
    private static final int TAG_SNAPSHOT_SOURCE_MANIFEST = 7;

    /** Upper bound on the VarInt packet count at the start of a packet section. */
    private static final int MAX_PACKET_SECTION_COUNT = 65_536;

    private KeyframePayloadReadiness() {}

    /**
     * A null keyframe, or one whose schema version is not FORMAT_VERSION, is not ready. In those
     * cases the payload bytes are never read.
     */
    public static boolean hasMinimumRestorePayload(Keyframe keyframe) {
        return keyframe != null
            && keyframe.schemaVersion() == KeyframePayloadCodec.FORMAT_VERSION
            && hasMinimumRestorePayload(keyframe.schemaVersion(), keyframe.payloadRaw());
    }

    /**
     * The schema check is repeated here because this overload can be called directly with raw
     * values.
     */
    public static boolean hasMinimumRestorePayload(int schemaVersion, byte[] encodedPayload) {
        if (schemaVersion != KeyframePayloadCodec.FORMAT_VERSION || encodedPayload == null) {
            return false;
        }
        return preflightV1(encodedPayload);
    }

    private static boolean preflightV1(byte[] encoded) {
        try {
            Cursor cursor = new Cursor(encoded);
            int version = cursor.readUnsignedByte();
            if (version != KeyframePayloadCodec.FORMAT_VERSION) {
                return false;
            }

            boolean seenServerSnapshot = false;
            boolean seenCustomPackets = false;
            boolean seenBossEvents = false;
            boolean seenTabList = false;
            boolean seenRegistrySnapshot = false;
            boolean seenSnapshotOrigin = false;
            boolean seenSnapshotSourceManifest = false;
            boolean serverSnapshotReady = false;
            boolean customPacketsReady = false;
            boolean bossEventsReady = false;
            boolean tabListReady = false;
            boolean liveSnapshotOrigin = false;
            boolean completeSnapshotSourceManifest = false;
            while (cursor.hasRemaining()) {
                int tag = cursor.readVarInt();
                int length = cursor.readVarInt();
                // The body offset is taken before the skip so the validators below can reread the
                // section in place.
                int sectionOffset = cursor.position();
                // skip throws on a length past the end of the payload. The catch at the bottom
                // turns that into false.
                cursor.skip(length);
                switch (tag) {
                    case TAG_SERVER_SNAPSHOT -> {
                        // A repeated known tag makes the payload not ready, even though
                        // KeyframePayloadCodec.decode would just keep the last copy.
                        if (seenServerSnapshot) {
                            return false;
                        }
                        seenServerSnapshot = true;
                        // The snapshot contents are opaque here; only a non-empty section is required.
                        serverSnapshotReady = length > 0;
                    }
                    case TAG_CUSTOM_PACKETS_IN_SNAPSHOT -> {
                        if (seenCustomPackets) {
                            return false;
                        }
                        seenCustomPackets = true;
                        // Custom payloads and boss events may hold any packet count within the
                        // cap, including zero. A section that is just the single byte 00 counts as
                        // ready.
                        customPacketsReady = validatePacketSection(encoded, sectionOffset, length, false);
                    }
                    case TAG_BOSS_EVENTS -> {
                        if (seenBossEvents) {
                            return false;
                        }
                        seenBossEvents = true;
                        bossEventsReady = validatePacketSection(encoded, sectionOffset, length, false);
                    }
                    case TAG_TAB_LIST -> {
                        if (seenTabList) {
                            return false;
                        }
                        seenTabList = true;
                        // The tab list must frame exactly one packet.
                        tabListReady = validatePacketSection(encoded, sectionOffset, length, true);
                    }
                    case TAG_REGISTRY_SNAPSHOT -> {
                        if (seenRegistrySnapshot) {
                            return false;
                        }
                        seenRegistrySnapshot = true;
                        // The registry snapshot is optional and its contents are not checked.
                    }
                    case TAG_SNAPSHOT_ORIGIN -> {
                        if (seenSnapshotOrigin) {
                            return false;
                        }
                        seenSnapshotOrigin = true;
                        // The origin counts as live only if its section is exactly one byte equal
                        // to LIVE_WORLD's id. Any other origin still sets the seen flag but leaves
                        // the payload not ready.
                        liveSnapshotOrigin = length == 1
                            && (encoded[sectionOffset] & 0xFF) == KeyframeSnapshotOrigin.LIVE_WORLD.id();
                    }
                    case TAG_SNAPSHOT_SOURCE_MANIFEST -> {
                        if (seenSnapshotSourceManifest) {
                            return false;
                        }
                        seenSnapshotSourceManifest = true;
                        // The manifest check takes its own array, so only this section's bytes are
                        // copied out of the payload.
                        completeSnapshotSourceManifest = KeyframeSnapshotSourceManifest.isCompleteLiveWorldManifest(
                            copySection(encoded, sectionOffset, length));
                    }
                    default -> {
                        // Unknown sections are ignored.
                    }
                }
            }
            // Every required section must both appear and pass its check. The registry snapshot
            // has no say in the result.
            return seenServerSnapshot && seenCustomPackets && seenBossEvents && seenTabList
                && seenSnapshotOrigin && seenSnapshotSourceManifest
                && serverSnapshotReady && customPacketsReady && bossEventsReady && tabListReady
                && liveSnapshotOrigin && completeSnapshotSourceManifest;
        } catch (RuntimeException e) {
            // Truncated lengths and malformed VarInts are reported by the cursor as exceptions and
            // surface here as a plain not-ready result.
            return false;
        }
    }

    private static byte[] copySection(byte[] bytes, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return copy;
    }

    /**
     * Walks a packet section as a VarInt count followed by that many length-prefixed packets,
     * without decoding any packet. For example, 02 03 a b c 01 d is ready, while the same bytes
     * with one extra trailing byte are not.
     */
    private static boolean validatePacketSection(byte[] bytes, int offset, int length, boolean requireSinglePacket) {
        if (length <= 0) {
            return false; // An empty packet section is never ready.
        }
        // The cursor is limited to this section, so a packet length that runs into the next
        // section throws instead of passing.
        Cursor cursor = new Cursor(bytes, offset, offset + length);
        int count = cursor.readVarInt();
        // A five-byte VarInt can decode as negative, which is why count is checked at both ends.
        if (count < 0 || count > MAX_PACKET_SECTION_COUNT) {
            return false;
        }
        if (requireSinglePacket && count != 1) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            int packetLength = cursor.readVarInt();
            cursor.skip(packetLength);
        }
        // Leftover bytes after the last counted packet mean the count and lengths disagree.
        return !cursor.hasRemaining();
    }

    /**
     * Unlike the codec's cursor, this one carries an end limit, so it can walk a single section
     * inside the full payload.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private final int limit;
        private int index;

        private Cursor(byte[] bytes) {
            this(bytes, 0, bytes.length);
        }

        private Cursor(byte[] bytes, int index, int limit) {
            this.bytes = bytes;
            this.index = index;
            this.limit = limit;
        }

        private boolean hasRemaining() {
            return index < limit;
        }

        private int position() {
            return index;
        }

        private int readUnsignedByte() {
            if (!hasRemaining()) {
                throw new IllegalArgumentException("Truncated keyframe payload");
            }
            return bytes[index++] & 0xFF;
        }

        private int readVarInt() {
            int value = 0;
            for (int shift = 0; shift < 35; shift += 7) {
                int next = readUnsignedByte();
                value |= (next & 0x7F) << shift;
                if ((next & 0x80) == 0) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Malformed keyframe payload varint");
        }

        private void skip(int length) {
            // Checked as a remaining-byte difference so a large length cannot overflow index +
            // length.
            if (length < 0 || length > limit - index) {
                throw new IllegalArgumentException("Truncated keyframe payload section length=" + length);
            }
            index += length;
        }
    }
}
