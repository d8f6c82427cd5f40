/*
 * Per-chunk replay metadata with a JSON round trip that keeps keys it does not know. fromJson
 * decodes the known keys through CODEC and stores every other key. toJson writes those stored keys
 * back and then adds the encoded known fields. A negative number or null means "not set" and is
 * left out of the JSON, so a missing key decodes back to the same default. The payload manifest
 * fields are filled from an analysis, copied from another chunk, or cleared, five at a time.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.serialization.UnknownJsonFields;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ReplayChunkMetadata {
    /**
     * The keys CODEC handles; every other key is kept in unknownFields. This set has to match the
     * codec's field names.
     */
    private static final Set<String> KNOWN_JSON_KEYS = Set.of(
            "duration", "forcePlaySnapshot", "startTick", "byteSize", "sha256",
            "hasSnapshot", "snapshotByteSize", "health"
    );

    /**
     * Only duration is required, so a chunk without it fails to parse. forcePlaySnapshot is always
     * written. The other fields are written only when set: a negative number or null becomes an
     * empty Optional, and its key is omitted.
     */
    public static final Codec<ReplayChunkMetadata> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("duration").forGetter(chunk -> chunk.duration),
            Codec.BOOL.optionalFieldOf("forcePlaySnapshot").forGetter(chunk -> Optional.of(chunk.forcePlaySnapshot)),
            Codec.INT.optionalFieldOf("startTick").forGetter(chunk -> optionalNonNegative(chunk.startTick)),
            Codec.LONG.optionalFieldOf("byteSize").forGetter(chunk -> optionalNonNegative(chunk.byteSize)),
            Codec.STRING.optionalFieldOf("sha256").forGetter(chunk -> Optional.ofNullable(chunk.sha256)),
            Codec.BOOL.optionalFieldOf("hasSnapshot").forGetter(chunk -> Optional.ofNullable(chunk.hasSnapshot)),
            Codec.INT.optionalFieldOf("snapshotByteSize").forGetter(chunk -> optionalNonNegative(chunk.snapshotByteSize)),
            Codec.STRING.optionalFieldOf("health").forGetter(chunk -> Optional.ofNullable(chunk.health))
    ).apply(instance, ReplayChunkMetadata::fromCodec));

    // In game ticks
    public int duration = 0;

    // When true, this chunk forces its snapshot to be played
    public boolean forcePlaySnapshot = false;

    // Game tick at which this chunk starts. -1 means unknown.
    public int startTick = -1;

    // Payload integrity manifest. -1/null means the payload was never analyzed.
    public long byteSize = -1L;
    public String sha256 = null;
    public Boolean hasSnapshot = null;
    public int snapshotByteSize = -1;

    // Payload health, "OK" once the payload has been analyzed
    public String health = null;

    /**
     * Keys from the parsed JSON outside KNOWN_JSON_KEYS, written back by toJson so they survive a
     * rewrite.
     */
    private JsonObject unknownFields = new JsonObject();

    public JsonObject toJson() {
        // Starts from a deep copy so repeated calls never alter the stored unknown fields, then
        // adds the encoded known fields on top.
        JsonObject chunkMeta = unknownFields.deepCopy();
        // An encoding failure throws instead of producing partial JSON.
        JsonObject knownFields = CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow().getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : knownFields.entrySet()) {
            chunkMeta.add(entry.getKey(), entry.getValue());
        }
        return chunkMeta;
    }

    @Nullable
    public static ReplayChunkMetadata fromJson(JsonObject chunkMeta) {
        // A parse error, such as a missing or non-integer duration, returns null instead of
        // throwing.
        ReplayChunkMetadata replayChunkMetadata = CODEC.parse(JsonOps.INSTANCE, chunkMeta).result().orElse(null);
        if (replayChunkMetadata == null) return null;
        replayChunkMetadata.unknownFields = UnknownJsonFields.copyUnknown(chunkMeta, KNOWN_JSON_KEYS);
        return replayChunkMetadata;
    }

    /**
     * Marks the payload as analyzed: health becomes OK together with the measured size, digest and
     * snapshot facts.
     */
    void applyPayloadInfo(ReplayChunkAnalyzer.PayloadInfo info) {
        byteSize = info.byteSize();
        sha256 = info.sha256();
        hasSnapshot = info.hasSnapshot();
        snapshotByteSize = info.snapshotByteSize();
        health = "OK";
    }

    void copyPayloadManifestFrom(ReplayChunkMetadata source) {
        byteSize = source.byteSize;
        sha256 = source.sha256;
        hasSnapshot = source.hasSnapshot;
        snapshotByteSize = source.snapshotByteSize;
        health = source.health;
    }

    /**
     * Complete means a size of zero or more and a non-blank digest; hasSnapshot, snapshotByteSize
     * and health are not checked. byteSize 0 with a digest counts as complete.
     */
    boolean hasCompletePayloadManifest() {
        return byteSize >= 0L && sha256 != null && !sha256.isBlank();
    }

    /**
     * Restores the never-analyzed defaults, so toJson omits all five manifest keys.
     */
    public void clearPayloadManifest() {
        byteSize = -1L;
        sha256 = null;
        hasSnapshot = null;
        snapshotByteSize = -1;
        health = null;
    }

    /**
     * Absent optional keys map back to the field defaults, which mirrors the encoder's omissions
     * so a round trip keeps them unchanged.
     */
    private static ReplayChunkMetadata fromCodec(int duration, Optional<Boolean> forcePlaySnapshot,
                                                 Optional<Integer> startTick, Optional<Long> byteSize,
                                                 Optional<String> sha256, Optional<Boolean> hasSnapshot,
                                                 Optional<Integer> snapshotByteSize, Optional<String> health) {
        ReplayChunkMetadata replayChunkMetadata = new ReplayChunkMetadata();
        replayChunkMetadata.duration = duration;
        replayChunkMetadata.forcePlaySnapshot = forcePlaySnapshot.orElse(false);
        replayChunkMetadata.startTick = startTick.orElse(-1);
        replayChunkMetadata.byteSize = byteSize.orElse(-1L);
        replayChunkMetadata.sha256 = sha256.orElse(null);
        replayChunkMetadata.hasSnapshot = hasSnapshot.orElse(null);
        replayChunkMetadata.snapshotByteSize = snapshotByteSize.orElse(-1);
        replayChunkMetadata.health = health.orElse(null);
        return replayChunkMetadata;
    }

    /**
     * Negative means unset. startTick -1 is not written, while 0 is written.
     */
    private static Optional<Integer> optionalNonNegative(int value) {
        return value >= 0 ? Optional.of(value) : Optional.empty();
    }

    private static Optional<Long> optionalNonNegative(long value) {
        return value >= 0L ? Optional.of(value) : Optional.empty();
    }
}
