/*
 * Identifies every input that shapes an audio index: the replay id, its length, the bin count,
 * each chunk's metadata and hash, and each imported track's path, size, modification time and
 * hash. digest writes all fields in a fixed binary order and hashes them with SHA-256, so a change
 * in any field yields a different cache key. The compact constructors normalize nulls and
 * out-of-range numbers so the digest is always computable.
 */
package com.mivefen.flashreplay.sound.index;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record ReplayAudioIndexFingerprint(
        int schemaVersion,
        UUID replayId,
        int totalTicks,
        int waveformBins,
        List<Chunk> chunks,
        List<ImportedTrack> importedTracks
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public ReplayAudioIndexFingerprint {
        replayId = Objects.requireNonNull(replayId, "replayId");
        // Values below -1 are clamped to -1, and the four-argument constructor passes -1 for both
        // fields when they are not known.
        totalTicks = Math.max(-1, totalTicks);
        waveformBins = Math.max(-1, waveformBins);
        chunks = chunks == null ? List.of() : List.copyOf(chunks);
        importedTracks = importedTracks == null ? List.of() : List.copyOf(importedTracks);
    }

    public ReplayAudioIndexFingerprint(
            int schemaVersion,
            UUID replayId,
            List<Chunk> chunks,
            List<ImportedTrack> importedTracks
    ) {
        this(schemaVersion, replayId, -1, -1, chunks, importedTracks);
    }

    /**
     * Strings are length-prefixed and list sizes are written before their entries, so field
     * boundaries cannot shift. For example, names "ab" then "c" encode differently from "a" then
     * "bc". The IOException branch cannot occur in practice because the target is an in-memory
     * stream.
     */
    public String digest() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeInt(schemaVersion);
                out.writeLong(replayId.getMostSignificantBits());
                out.writeLong(replayId.getLeastSignificantBits());
                out.writeInt(totalTicks);
                out.writeInt(waveformBins);
                out.writeInt(chunks.size());
                for (Chunk chunk : chunks) {
                    writeString(out, chunk.name());
                    out.writeInt(chunk.durationTicks());
                    out.writeLong(chunk.byteSize());
                    writeString(out, chunk.sha256());
                }
                out.writeInt(importedTracks.size());
                for (ImportedTrack track : importedTracks) {
                    writeString(out, track.id());
                    out.writeInt(track.startTick());
                    writeString(out, track.normalizedPath());
                    out.writeLong(track.byteSize());
                    out.writeLong(track.modifiedMillis());
                    writeString(out, track.sha256());
                }
            }
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())
            );
        } catch (IOException impossible) {
            throw new IllegalStateException("Unable to encode replay audio fingerprint", impossible);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * A null string is written as empty, so null and "" produce the same digest.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] encoded = Objects.requireNonNullElse(value, "").getBytes(StandardCharsets.UTF_8);
        out.writeInt(encoded.length);
        out.write(encoded);
    }

    /**
     * Normalizes a null name or hash to empty, a negative duration to 0 and any size below -1 to
     * -1.
     */
    public record Chunk(String name, int durationTicks, long byteSize, String sha256) {
        public Chunk {
            name = Objects.requireNonNullElse(name, "");
            durationTicks = Math.max(0, durationTicks);
            byteSize = Math.max(-1L, byteSize);
            sha256 = Objects.requireNonNullElse(sha256, "");
        }
    }

    /**
     * Normalizes null strings to empty, a negative start tick to 0 and sizes or times below -1 to
     * -1, matching the -1 and "missing" values the builder records for unreadable files.
     */
    public record ImportedTrack(
            String id,
            int startTick,
            String normalizedPath,
            long byteSize,
            long modifiedMillis,
            String sha256
    ) {
        public ImportedTrack {
            id = Objects.requireNonNullElse(id, "");
            startTick = Math.max(0, startTick);
            normalizedPath = Objects.requireNonNullElse(normalizedPath, "");
            byteSize = Math.max(-1L, byteSize);
            modifiedMillis = Math.max(-1L, modifiedMillis);
            sha256 = Objects.requireNonNullElse(sha256, "");
        }
    }
}
