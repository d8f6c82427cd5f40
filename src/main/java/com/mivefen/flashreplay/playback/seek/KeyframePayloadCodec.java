/*
 * Converts a KeyframePayloadV1 to bytes and back. The layout is one version byte followed by
 * sections, each written as a VarInt tag, a VarInt length and the raw bytes. encode writes the
 * origin first, then tags 1 to 5, then 7, and drops every empty section. decode accepts sections
 * in any order, keeps the last copy of a repeated tag and ignores unknown tags. Missing sections
 * decode as null, and a missing origin decodes as UNKNOWN. KeyframePayloadReadiness reads the same
 * framing with its own copy of the tag numbers, so the two must stay in step.
 */
package com.mivefen.flashreplay.playback.seek;

import java.io.ByteArrayOutputStream;

/**
 * Encodes the replay keyframe payload as a version byte followed by tagged, length-prefixed sections.
 */
public final class KeyframePayloadCodec {
    /**
     * Written as a single byte and also used by KeyframePayloadReadiness to gate schema versions,
     * so it must stay below 256.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * These tag numbers are part of the stored format. Renumbering one would make earlier payloads
     * decode into the wrong fields.
     */
    private static final int TAG_SERVER_SNAPSHOT = 1;
    private static final int TAG_CUSTOM_PACKETS_IN_SNAPSHOT = 2;
    private static final int TAG_BOSS_EVENTS = 3;
    private static final int TAG_TAB_LIST = 4;
    private static final int TAG_REGISTRY_SNAPSHOT = 5;
    private static final int TAG_SNAPSHOT_ORIGIN = 6;
    private static final int TAG_SNAPSHOT_SOURCE_MANIFEST = 7;

    private KeyframePayloadCodec() {}

    /**
     * Because empty sections are skipped, an empty array in the payload comes back from decode as
     * null. For example, a 3-byte tab list is written as 04 03 followed by those 3 bytes.
     */
    public static byte[] encode(KeyframePayloadV1 payload) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(FORMAT_VERSION);
        writeSnapshotOrigin(output, payload.snapshotOrigin());
        writeSection(output, TAG_SERVER_SNAPSHOT, payload.serverSnapshotRaw());
        writeSection(output, TAG_CUSTOM_PACKETS_IN_SNAPSHOT, payload.customPacketsInSnapshotRaw());
        writeSection(output, TAG_BOSS_EVENTS, payload.bossEventsRaw());
        writeSection(output, TAG_TAB_LIST, payload.tabListRaw());
        writeSection(output, TAG_REGISTRY_SNAPSHOT, payload.registrySnapshotRaw());
        writeSection(output, TAG_SNAPSHOT_SOURCE_MANIFEST, payload.snapshotSourceManifestRaw());
        return output.toByteArray();
    }

    public static KeyframePayloadV1 decode(byte[] encoded) {
        // A payload that is null or empty is rejected here, before the version byte is read.
        if (encoded == null || encoded.length == 0) {
            throw new IllegalArgumentException("Keyframe payload is empty");
        }
        Cursor cursor = new Cursor(encoded);
        int version = cursor.readUnsignedByte();
        if (version != FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported keyframe payload version: " + version);
        }

        byte[] serverSnapshot = null;
        byte[] customPacketsInSnapshot = null;
        byte[] bossEvents = null;
        byte[] tabList = null;
        byte[] registrySnapshot = null;
        KeyframeSnapshotOrigin snapshotOrigin = KeyframeSnapshotOrigin.UNKNOWN;
        byte[] snapshotSourceManifest = null;
        // Sections are read until the array is exhausted. A repeated tag simply overwrites the
        // earlier value, unlike the readiness check, which rejects duplicates.
        while (cursor.hasRemaining()) {
            int tag = cursor.readVarInt();
            int length = cursor.readVarInt();
            // readBytes checks the length against the remaining bytes before copying, so a bad
            // length throws instead of reading past the end.
            byte[] section = cursor.readBytes(length);
            switch (tag) {
                case TAG_SERVER_SNAPSHOT -> serverSnapshot = section;
                case TAG_CUSTOM_PACKETS_IN_SNAPSHOT -> customPacketsInSnapshot = section;
                case TAG_BOSS_EVENTS -> bossEvents = section;
                case TAG_TAB_LIST -> tabList = section;
                case TAG_REGISTRY_SNAPSHOT -> registrySnapshot = section;
                // The origin is decoded as soon as its section is read, so a malformed origin
                // section fails the whole decode.
                case TAG_SNAPSHOT_ORIGIN -> snapshotOrigin = decodeSnapshotOrigin(section);
                case TAG_SNAPSHOT_SOURCE_MANIFEST -> snapshotSourceManifest = section;
                default -> {
                    // Unknown sections are ignored.
                }
            }
        }
        return new KeyframePayloadV1(snapshotOrigin, serverSnapshot, customPacketsInSnapshot, bossEvents, tabList,
            registrySnapshot, snapshotSourceManifest);
    }

    private static void writeSnapshotOrigin(ByteArrayOutputStream output, KeyframeSnapshotOrigin snapshotOrigin) {
        // No section is written for UNKNOWN, which keeps encode and decode symmetric.
        if (snapshotOrigin == KeyframeSnapshotOrigin.UNKNOWN) {
            return; // An absent origin section decodes as UNKNOWN.
        }
        writeSection(output, TAG_SNAPSHOT_ORIGIN, new byte[] {(byte) snapshotOrigin.id()});
    }

    private static KeyframeSnapshotOrigin decodeSnapshotOrigin(byte[] section) {
        if (section.length != 1) {
            throw new IllegalArgumentException("Malformed keyframe snapshot origin section length=" + section.length);
        }
        // The masked byte gives an id from 0 to 255. Mapping that id back to an origin is left to
        // fromId.
        return KeyframeSnapshotOrigin.fromId(section[0] & 0xFF);
    }

    private static void writeSection(ByteArrayOutputStream output, int tag, byte[] payload) {
        // Zero-length sections are never written. decode therefore treats a missing section and an
        // empty one the same way, as null.
        if (payload.length == 0) {
            return;
        }
        writeVarInt(output, tag);
        writeVarInt(output, payload.length);
        output.writeBytes(payload);
    }

    /**
     * Writes 7 bits per byte, low bits first, with 0x80 marking a continuation. For example, 300
     * becomes 0xAC 0x02. The unsigned shift makes a negative value end after five bytes.
     */
    private static void writeVarInt(ByteArrayOutputStream output, int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            output.write((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        output.write(remaining);
    }

    /**
     * Tracks a forward-only read position over the whole encoded array.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private int index;

        private Cursor(byte[] bytes) {
            this.bytes = bytes;
        }

        private boolean hasRemaining() {
            return index < bytes.length;
        }

        private int readUnsignedByte() {
            if (!hasRemaining()) {
                throw new IllegalArgumentException("Truncated keyframe payload");
            }
            return bytes[index++] & 0xFF;
        }

        /**
         * Reads at most five bytes. For example, 0xAC 0x02 gives 44 | (2 << 7) = 300, and a sixth
         * continuation byte is reported as malformed.
         */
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

        private byte[] readBytes(int length) {
            // The bound is written as remaining = bytes.length - index, so a huge length cannot
            // overflow index + length into a passing check.
            if (length < 0 || length > bytes.length - index) {
                throw new IllegalArgumentException("Truncated keyframe payload section length=" + length);
            }
            byte[] value = new byte[length];
            System.arraycopy(bytes, index, value, 0, length);
            index += length;
            return value;
        }
    }
}
