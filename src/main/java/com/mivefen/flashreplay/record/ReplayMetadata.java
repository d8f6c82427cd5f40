/*
 * Holds a replay's descriptive metadata and converts it to and from a JSON object, keeping
 * top-level keys it does not interpret so they are written back unchanged. fromJson fills the
 * fields and rejects input that lacks uuid, name or chunks; toJson writes them back and leaves out
 * fields still at their defaults. The codec, read and finalizeChunkPayloadMetadata all go through
 * these two methods. Once chunk payload info is applied, refreshDerivedTrustManifest hashes each
 * chunk's name, size and SHA-256 into a source fingerprint and sets health to OK, or clears both
 * when a chunk lacks a complete payload manifest.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.serialization.UnknownJsonFields;
import com.mivefen.flashreplay.storage.DurableFiles;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class ReplayMetadata {
	/**
	 * A file without a formatVersion key is read as version 0, and toJson then leaves out both
	 * version keys unless minReaderFormatVersion is nonzero, so such files keep their original
	 * shape when written back.
	 */
	public static final int LEGACY_FORMAT_VERSION = 0;
	public static final int CURRENT_FORMAT_VERSION = 1;
	public static final int CURRENT_MIN_READER_FORMAT_VERSION = 0;
	/**
	 * 16 × 1024 × 1024 = 16,777,216 bytes, the most readJsonCapped will read from a metadata file.
	 */
	public static final int MAX_METADATA_JSON_BYTES = 16 * 1024 * 1024;
	/**
	 * Encodes through toJson and decodes through fromJson, converting between JsonOps and any
	 * other DynamicOps, so both directions share one JSON layout.
	 */
	public static final Codec<ReplayMetadata> CODEC = Codec.of(ReplayMetadata::encodeCodec,
			ReplayMetadata::decodeCodec);

	/**
	 * Keys this class reads and writes itself; they are passed to UnknownJsonFields.copyUnknown
	 * when fromJson builds unknownFields.
	 */
	private static final Set<String> KNOWN_JSON_KEYS = Set.of("formatVersion", "minReaderFormatVersion", "writer",
			"sourceFingerprint", "health", "environment", "uuid", "name", "version_string", "world_name",
			"data_version", "protocol_version", "bobby_world_name", "total_ticks", "markers",
			"distantHorizonPaths", "distantHorizonSnapshotPaths", "customNamespacesForRegistries",
			"rangeExport", "chunks");

	/**
	 * Random by default so a fresh instance gets its own id; fromJson replaces it with the stored
	 * uuid.
	 */
	public UUID replayIdentifier = UUID.randomUUID();
	//a human readable name
	public String name = "Unnamed";
	public int formatVersion = CURRENT_FORMAT_VERSION;
	public int minReaderFormatVersion = CURRENT_MIN_READER_FORMAT_VERSION;
	public JsonObject writer = null;
	public JsonObject sourceFingerprint = null;
	public JsonObject health = null;
	public JsonObject environment = null;
	public String versionString = null;
	public String worldName = null;
	public String bobbyWorldName = null;
	public int dataVersion = 0;
	public int protocolVersion = 0;
	public TreeMap<Integer, ReplayMarker> replayMarkers = new TreeMap<>();
	/**
	 * -1 means unknown; toJson writes total_ticks only when it is positive, so both 0 and -1 are
	 * dropped.
	 */
	public int totalTicks = -1;
	/**
	 * Keyed by chunk name and kept in insertion order, which fixes both the serialized order and
	 * the input order of the fingerprint hash.
	 */
	public LinkedHashMap<String, ReplayChunkMetadata> chunks = new LinkedHashMap<>();
	/**
	 * Null means the key is absent and is not written; an empty map still writes an empty
	 * customNamespacesForRegistries object.
	 */
	public LinkedHashMap<String, LinkedHashSet<String>> namespacesForRegistries = null;
	public Map<String, File> distantHorizonPaths = new HashMap<>();
	public LinkedHashMap<String, String> distantHorizonSnapshotPaths = new LinkedHashMap<>();
	/**
	 * Never written by toJson or read by fromJson; when it has entries,
	 * effectiveDistantHorizonPaths returns it instead of distantHorizonPaths.
	 */
	public transient Map<String, File> materializedDistantHorizonPaths = new HashMap<>();
	public JsonObject rangeExport = null;

	// Keys that this version does not interpret; carried over unchanged when writing.
	private JsonObject unknownFields = new JsonObject();

	public JsonObject toJson() {
		// Starting from a deep copy leaves the stored unknown keys untouched, and each known key
		// added below replaces any same-named entry in the copy.
		var meta = unknownFields.deepCopy();
		if (formatVersion > LEGACY_FORMAT_VERSION)
			meta.addProperty("formatVersion", formatVersion);
		if (formatVersion > LEGACY_FORMAT_VERSION || minReaderFormatVersion != LEGACY_FORMAT_VERSION)
			meta.addProperty("minReaderFormatVersion", minReaderFormatVersion);
		if (writer != null)
			meta.add("writer", writer.deepCopy());
		if (sourceFingerprint != null)
			meta.add("sourceFingerprint", sourceFingerprint.deepCopy());
		if (health != null)
			meta.add("health", health.deepCopy());
		if (environment != null)
			meta.add("environment", environment.deepCopy());
		// uuid, name and chunks are always written because fromJson returns null without them.
		meta.addProperty("uuid", replayIdentifier.toString());
		meta.addProperty("name", name);
		if (versionString != null)
			meta.addProperty("version_string", versionString);
		if (worldName != null)
			meta.addProperty("world_name", worldName);
		if (dataVersion != 0)
			meta.addProperty("data_version", dataVersion);
		if (protocolVersion != 0)
			meta.addProperty("protocol_version", protocolVersion);
		if (bobbyWorldName != null)
			meta.addProperty("bobby_world_name", bobbyWorldName);
		if (totalTicks > 0)
			meta.addProperty("total_ticks", totalTicks);
		if (!replayMarkers.isEmpty()) {
			var jsonMarkers = new JsonObject();
			for (var entry : replayMarkers.entrySet()) {
				// The TreeMap yields ascending ticks, and each tick becomes a decimal key (tick
				// 1200 → "1200") that fromJson turns back with Integer.parseInt.
				jsonMarkers.add(entry.getKey() + "", FlashReplayGson.COMPRESSED.toJsonTree(entry.getValue()));
			}
			meta.add("markers", jsonMarkers);
		}
		if (!this.distantHorizonPaths.isEmpty()) {
			var distantHorizonPaths = new JsonObject();
			for (var entry : this.distantHorizonPaths.entrySet()) {
				// Only the path string is stored, relative or absolute as the File was built.
				distantHorizonPaths.addProperty(entry.getKey(), entry.getValue().getPath());
			}
			meta.add("distantHorizonPaths", distantHorizonPaths);
		}
		if (!this.distantHorizonSnapshotPaths.isEmpty()) {
			var distantHorizonSnapshotPaths = new JsonObject();
			for (var entry : this.distantHorizonSnapshotPaths.entrySet()) {
				distantHorizonSnapshotPaths.addProperty(entry.getKey(), entry.getValue());
			}
			meta.add("distantHorizonSnapshotPaths", distantHorizonSnapshotPaths);
		}
		if (namespacesForRegistries != null) {
			var registriesObj = new JsonObject();
			for (var entry : namespacesForRegistries.entrySet()) {
				var namespacesList = new JsonArray();
				for (var namespace : entry.getValue()) {
					namespacesList.add(namespace);
				}
				registriesObj.add(entry.getKey(), namespacesList);
			}
			meta.add("customNamespacesForRegistries", registriesObj);
		}
		if (rangeExport != null) {
			meta.add("rangeExport", rangeExport.deepCopy());
		}
		// Written even when empty so the output always passes fromJson's chunks check.
		var chunksJson = new JsonObject();
		for (var entry : chunks.entrySet()) {
			chunksJson.add(entry.getKey(), entry.getValue().toJson());
		}
		meta.add("chunks", chunksJson);
		return meta;
	}

	/**
	 * The prefix argument is ignored; the whole JSON tree is converted into the target ops.
	 */
	private static <T> DataResult<T> encodeCodec(ReplayMetadata input, DynamicOps<T> ops, T prefix) {
		return DataResult.success(JsonOps.INSTANCE.convertTo(ops, input.toJson()));
	}

	/**
	 * Turns both a null from fromJson and runtime exceptions from malformed values, such as a
	 * non-numeric formatVersion or a bad uuid string, into DataResult errors instead of throwing.
	 */
	private static <T> DataResult<Pair<ReplayMetadata, T>> decodeCodec(DynamicOps<T> ops, T input) {
		JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
		if (!json.isJsonObject()) {
			return DataResult.error(() -> "ReplayMetadata requires a JSON object root");
		}
		try {
			ReplayMetadata metadata = fromJson(json.getAsJsonObject());
			if (metadata == null) {
				return DataResult.error(() -> "invalid replay metadata");
			}
			// The whole input is consumed, so ops.empty() is returned as the remainder.
			return DataResult.success(Pair.of(metadata, ops.empty()));
		} catch (RuntimeException e) {
			return DataResult.error(() -> "invalid replay metadata: " + e.getMessage());
		}
	}

	/**
	 * Returns null when uuid, name or chunks is missing or a chunk's metadata is rejected; a value
	 * of the wrong type elsewhere throws from the Gson accessors instead. Markers are the one
	 * lenient part: a bad entry is logged and skipped.
	 */
	@Nullable
	public static ReplayMetadata fromJson(JsonObject meta) {
		var replayMetadata = new ReplayMetadata();
		replayMetadata.unknownFields = UnknownJsonFields.copyUnknown(meta, KNOWN_JSON_KEYS);
		if (meta.has("formatVersion")) {
			replayMetadata.formatVersion = meta.get("formatVersion").getAsInt();
		} else {
			replayMetadata.formatVersion = LEGACY_FORMAT_VERSION;
		}
		if (meta.has("minReaderFormatVersion")) {
			replayMetadata.minReaderFormatVersion = meta.get("minReaderFormatVersion").getAsInt();
		}
		// These four sections are copied only when the value is a JSON object; any other value
		// type leaves the field null.
		if (meta.has("writer") && meta.get("writer").isJsonObject()) {
			replayMetadata.writer = meta.getAsJsonObject("writer").deepCopy();
		}
		if (meta.has("sourceFingerprint") && meta.get("sourceFingerprint").isJsonObject()) {
			replayMetadata.sourceFingerprint = meta.getAsJsonObject("sourceFingerprint").deepCopy();
		}
		if (meta.has("health") && meta.get("health").isJsonObject()) {
			replayMetadata.health = meta.getAsJsonObject("health").deepCopy();
		}
		if (meta.has("environment") && meta.get("environment").isJsonObject()) {
			replayMetadata.environment = meta.getAsJsonObject("environment").deepCopy();
		}
		if (!meta.has("uuid")) {
			return null;
		}
		// UUID.fromString throws IllegalArgumentException on a malformed id, which the codec path
		// reports as an error.
		replayMetadata.replayIdentifier = UUID.fromString(meta.get("uuid").getAsString());
		if (!meta.has("name")) {
			return null;
		}
		replayMetadata.name = meta.get("name").getAsString();
		if (meta.has("version_string")) {
			replayMetadata.versionString = meta.get("version_string").getAsString();
		}
		if (meta.has("world_name")) {
			replayMetadata.worldName = meta.get("world_name").getAsString();
		}
		if (meta.has("data_version")) {
			replayMetadata.dataVersion = meta.get("data_version").getAsInt();
		}
		if (meta.has("protocol_version")) {
			replayMetadata.protocolVersion = meta.get("protocol_version").getAsInt();
		}
		if (meta.has("bobby_world_name")) {
			replayMetadata.bobbyWorldName = meta.get("bobby_world_name").getAsString();
		}
		if (meta.has("total_ticks")) {
			replayMetadata.totalTicks = meta.get("total_ticks").getAsInt();
		}
		if (meta.has("markers")) {
			var markers = meta.getAsJsonObject("markers");
			for (var entry : markers.entrySet()) {
				try {
					// A key such as "12a" fails parseInt and a malformed marker value fails Gson;
					// either one is caught and logged, and the remaining markers still load.
					int tick = Integer.parseInt(entry.getKey());
					replayMetadata.replayMarkers.put(tick, FlashReplayGson.COMPRESSED.fromJson(entry.getValue(), ReplayMarker.class));
				} catch (Exception e) {
					FlashReplay.LOGGER.warn("ReplayMetadata: skipping malformed marker entry key='{}'; continuing.", entry.getKey(), e);
				}
			}
		}
		if (meta.has("distantHorizonPaths")) {
			var distantHorizonPaths = meta.getAsJsonObject("distantHorizonPaths");
			for (var entry : distantHorizonPaths.entrySet()) {
				replayMetadata.distantHorizonPaths.put(entry.getKey(), new File(entry.getValue().getAsString()));
			}
		}
		if (meta.has("distantHorizonSnapshotPaths")) {
			var distantHorizonSnapshotPaths = meta.getAsJsonObject("distantHorizonSnapshotPaths");
			for (var entry : distantHorizonSnapshotPaths.entrySet()) {
				replayMetadata.distantHorizonSnapshotPaths.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
		if (meta.has("customNamespacesForRegistries")) {
			replayMetadata.namespacesForRegistries = new LinkedHashMap<>();
			var registriesObj = meta.getAsJsonObject("customNamespacesForRegistries");
			for (var registryName : registriesObj.keySet()) {
				var namespaces = new LinkedHashSet<String>();
				for (var jsonElement : registriesObj.get(registryName).getAsJsonArray()) {
					namespaces.add(jsonElement.getAsString());
				}
				replayMetadata.namespacesForRegistries.put(registryName, namespaces);
			}
		}
		if (meta.has("rangeExport") && meta.get("rangeExport").isJsonObject()) {
			replayMetadata.rangeExport = meta.getAsJsonObject("rangeExport").deepCopy();
		}
		if (!meta.has("chunks")) {
			return null;
		}
		var chunksJson = meta.getAsJsonObject("chunks");
		for (var entry : chunksJson.entrySet()) {
			var chunkMeta = ReplayChunkMetadata.fromJson(entry.getValue().getAsJsonObject());
			// A single chunk whose metadata is rejected makes the whole metadata invalid.
			if (chunkMeta == null) {
				return null;
			}
			replayMetadata.chunks.put(entry.getKey(), chunkMeta);
		}
		return replayMetadata;
	}

	public static String readJsonCapped(Path path) throws IOException {
		return DurableFiles.readTextCapped(path, MAX_METADATA_JSON_BYTES);
	}

	/**
	 * Unlike the codec, this reports bad input as IllegalArgumentException; Gson returns null for
	 * an empty or whitespace-only string, which is why a null object is reported as blank.
	 */
	public static ReplayMetadata read(Path path) throws IOException {
		String metadataJson = readJsonCapped(path);
		JsonObject metaObject = FlashReplayGson.COMPRESSED.fromJson(metadataJson, JsonObject.class);
		if (metaObject == null) {
			throw new IllegalArgumentException("Replay metadata JSON is blank: " + path);
		}
		ReplayMetadata metadata = fromJson(metaObject);
		if (metadata == null) {
			throw new IllegalArgumentException("Replay metadata JSON is invalid: " + path);
		}
		return metadata;
	}

	/**
	 * Parses the metadata, stores analyzed payload info for one named chunk, recomputes
	 * fingerprint and health, and returns the re-serialized JSON. The fingerprint is only produced
	 * once every chunk reports hasCompletePayloadManifest, so until then each call clears it.
	 */
	public static String finalizeChunkPayloadMetadata(String metadataJson, String chunkName, byte[] chunkBytes) {
		JsonObject metaObject = FlashReplayGson.COMPRESSED.fromJson(metadataJson, JsonObject.class);
		ReplayMetadata metadata = CODEC.parse(JsonOps.INSTANCE, metaObject)
				.getOrThrow(error -> new IllegalArgumentException("Cannot finalize replay chunk metadata because metadata JSON is invalid: " + error));
		ReplayChunkMetadata chunkMeta = metadata.chunks.get(chunkName);
		if (chunkMeta == null) {
			throw new IllegalArgumentException("Cannot finalize replay chunk metadata because chunk is missing: " + chunkName);
		}
		chunkMeta.applyPayloadInfo(ReplayChunkAnalyzer.analyze(chunkBytes));
		// Uses the current wall clock, so finalizing identical bytes twice gives different
		// computedAtEpochMs and verifiedAtEpochMs values.
		metadata.refreshDerivedTrustManifest(System.currentTimeMillis());
		return FlashReplayGson.COMPRESSED.toJson(metadata.toJson());
	}

	/**
	 * Whenever the hash can be computed, health is set to OK with an empty problems list; both
	 * objects replace any earlier ones instead of being merged.
	 */
	public void refreshDerivedTrustManifest(long computedAtEpochMs) {
		String contentHash = computeSourceFingerprintHash();
		// Null means some chunk lacks a complete payload manifest; clearing fingerprint and health
		// then makes ReplaySourceTrustKey reject the replay.
		if (contentHash == null) {
			clearDerivedTrustManifest();
			return;
		}
		var fingerprint = new JsonObject();
		fingerprint.addProperty("algorithm", "sha256");
		fingerprint.addProperty("contentHash", contentHash);
		fingerprint.addProperty("computedAtEpochMs", computedAtEpochMs);
		this.sourceFingerprint = fingerprint;
		var problems = new JsonArray();
		var healthObject = new JsonObject();
		healthObject.addProperty("state", "OK");
		healthObject.addProperty("verifiedAtEpochMs", computedAtEpochMs);
		healthObject.add("problems", problems);
		this.health = healthObject;
	}

	public void clearDerivedTrustManifest() {
		this.sourceFingerprint = null;
		this.health = null;
	}

	/**
	 * Goes further than clearDerivedTrustManifest by also calling clearPayloadManifest on every
	 * chunk.
	 */
	public void clearPayloadTrustManifest() {
		clearDerivedTrustManifest();
		for (var chunk : chunks.values()) {
			chunk.clearPayloadManifest();
		}
	}

	/**
	 * Returns the live field, not a copy: the materialized map when it has any entry, otherwise
	 * the paths read from metadata.
	 */
	public Map<String, File> effectiveDistantHorizonPaths() {
		return materializedDistantHorizonPaths.isEmpty() ? distantHorizonPaths : materializedDistantHorizonPaths;
	}

	@Nullable
	private String computeSourceFingerprintHash() {
		// Hash input has one line per chunk, in insertion order: name, NUL, byte size, NUL,
		// sha256, newline. For example chunk "c0" of 512 bytes with hash h adds "c0\0512\0h\n".
		// Reordering chunks changes the hash, and with no chunks an empty string is passed to
		// sha256Utf8.
		var payload = new StringBuilder();
		for (var entry : chunks.entrySet()) {
			var chunk = entry.getValue();
			// One incomplete chunk stops the loop with null rather than hashing a partial list.
			if (!chunk.hasCompletePayloadManifest()) {
				return null;
			}
			payload.append(entry.getKey()).append('\0')
					.append(chunk.byteSize).append('\0')
					.append(chunk.sha256).append('\n');
		}
		return ReplayChunkAnalyzer.sha256Utf8(payload.toString());
	}
}
