/*
 * Persists audio indexes as JSON files, one per replay id, in a fixed directory. Each file stores
 * the schema version and the fingerprint digest next to the serialized index, and load returns the
 * index only when both still match the requested fingerprint. Since the file name depends only on
 * the replay id, saving with a new fingerprint replaces the older entry.
 */
package com.mivefen.flashreplay.sound.index;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

public final class ReplayAudioIndexCacheStore {
    /**
     * Byte limit passed to readTextCapped when reading a cache file.
     */
    static final int MAX_CACHE_JSON_BYTES = 16 * 1024 * 1024;

    private static final String FILE_SUFFIX = ".audio-index-v1.json";

    private final Path directory;

    public ReplayAudioIndexCacheStore(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    /**
     * Any IO or runtime failure yields an empty result, so the caller simply rebuilds the index.
     * This covers a missing file, invalid JSON, a missing key or an index that cannot be
     * deserialized.
     */
    public Optional<ReplayAudioIndex> load(ReplayAudioIndexFingerprint fingerprint) {
        Objects.requireNonNull(fingerprint, "fingerprint");
        Path path = pathFor(fingerprint);
        try {
            String json = DurableFiles.readTextCapped(path, MAX_CACHE_JSON_BYTES);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.get("schemaVersion").getAsInt() != fingerprint.schemaVersion()
                    || !fingerprint.digest().equals(root.get("fingerprint").getAsString())) {
                return Optional.empty();
            }
            return Optional.ofNullable(FlashReplayGson.COMPRESSED.fromJson(
                    root.get("index"),
                    ReplayAudioIndex.class
            ));
        } catch (IOException | RuntimeException malformedOrMissing) {
            return Optional.empty();
        }
    }

    public void save(ReplayAudioIndexFingerprint fingerprint, ReplayAudioIndex index) throws IOException {
        Objects.requireNonNull(fingerprint, "fingerprint");
        Objects.requireNonNull(index, "index");
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", fingerprint.schemaVersion());
        root.addProperty("fingerprint", fingerprint.digest());
        root.add("index", FlashReplayGson.COMPRESSED.toJsonTree(index));
        // Written through writeTextAtomically.
        DurableFiles.writeTextAtomically(
                pathFor(fingerprint),
                FlashReplayGson.COMPRESSED.toJson(root)
        );
    }

    Path pathFor(ReplayAudioIndexFingerprint fingerprint) {
        return directory.resolve(fingerprint.replayId() + FILE_SUFFIX);
    }
}
