/*
 * Keeps a static registry of blob handlers keyed by store key and moves blob data between handlers
 * and replay files on three paths. On recording, emitTimeline or emitSnapshot queue writeBlob,
 * which runs the caller's writer into a scratch buffer and only then writes a blob action header
 * and payload. On replay, dispatch routes each recorded payload to the handler registered for its
 * key. For exact seek, captureSnapshotReadiness collects payloads and fingerprints from STATEFUL
 * handlers, SnapshotReadiness encodes them, and applySnapshotPayloads decodes them and feeds them
 * back through each handler's apply. Handlers must be registered before any of these paths can
 * reach them.
 */
package com.mivefen.flashreplay.compat.blob;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.ActionBlob;
import com.mivefen.flashreplay.io.AsyncReplaySaver;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.io.ReplayWriter;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.util.RateLimitedLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compact place for Flash Replay server-side blob entries.
 *
 * <p>Runtime inputs are recorded as {@link ActionBlob} frames and replayed by
 * {@link ReplayServer} through this store. Stateful handlers can also capture
 * snapshot state and fingerprints so exact seek can verify/restore it.
 */
public final class BlobStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/blob-store");
    /**
     * Shared by all paths and read from whatever thread calls them; a key with no entry is
     * silently skipped by dispatch and reported as missing on restore.
     */
    private static final Map<String, BlobHandler> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Upper bound passed to readByteArray when decoding, so a corrupt length prefix above 64 MiB
     * is rejected instead of allocated.
     */
    private static final int MAX_SNAPSHOT_PAYLOAD_BYTES = 64 * 1024 * 1024;

    private BlobStore() {
    }

    public static void registerHandler(BlobHandler handler) {
        // put replaces any handler already registered under the same key, so the last registration
        // wins.
        HANDLERS.put(handler.storeKey(), handler);
    }

    /** Compact runtime-path entrypoint: find one handler by the recorded key. */
    public static void dispatch(ReplayServer server, String storeKey, int schemaVersion, RegistryFriendlyByteBuf payload) {
        // An unknown key returns without touching the payload, so recordings from absent mods
        // replay without error.
        BlobHandler handler = HANDLERS.get(storeKey);
        if (handler == null) {
            return;
        }
        // Catching Throwable keeps one failing handler from stopping the rest of the replay; the
        // failure is only logged.
        try {
            handler.apply(server, schemaVersion, payload);
        } catch (Throwable t) {
            LOGGER.warn("Blob handler '{}' (schema {}) failed during replay", storeKey, schemaVersion, t);
        }
    }

    /** Compact recording-path entrypoint: encode one blob action if the recorder can write it. */
    public static void emitTimeline(String storeKey, int schemaVersion, Consumer<RegistryFriendlyByteBuf> writer) {
        Recorder recorder = FlashReplay.RECORDER;
        // With no recorder, or one not ready to write, the blob is dropped and the writer is never
        // invoked.
        if (recorder == null || !recorder.readyToWrite()) {
            return;
        }
        // The writer is not run here; it runs inside the queued task, when the recorder executes
        // it.
        recorder.submitCustomTask(w -> writeBlob(w, storeKey, schemaVersion, writer));
    }

    /** Compact snapshot-path entrypoint: queue one blob action on the given saver. */
    public static void emitSnapshot(AsyncReplaySaver saver, String storeKey, int schemaVersion,
                                    Consumer<RegistryFriendlyByteBuf> writer) {
        // The throttle key includes the store key, so each key's warning is rate-limited
        // separately.
        if (saver == null) {
            // A null saver means the call came from outside snapshot writing; warn, rate limited.
            if (RateLimitedLog.shouldLog("BlobStore.emitSnapshot.nullSaver." + storeKey)) {
                LOGGER.warn("BlobStore.emitSnapshot('{}') called with null saver \u2014 ignoring (likely called outside writeSnapshot window).", storeKey);
            }
            return;
        }
        saver.submit(w -> writeBlob(w, storeKey, schemaVersion, writer));
    }

    /** Snapshot helper: the keys of all registered handlers. */
    public static Set<String> registeredKeys() {
        // The copy does not reflect handlers registered after this call.
        return Set.copyOf(HANDLERS.keySet());
    }

    /**
     * Runs capture then fingerprint for each STATEFUL handler; a handler lands in a missing list
     * when nothing was reported under its own key. Example: handler A reports a payload but no
     * fingerprint, giving missingFingerprintHandlers=[A] and exactSeekReady() false.
     */
    public static SnapshotReadiness captureSnapshotReadiness(ReplayServer server) {
        Map<String, CapturedSnapshot> snapshots = new TreeMap<>();
        Map<String, byte[]> fingerprints = new TreeMap<>();
        TreeSet<String> missingStatefulHandlers = new TreeSet<>();
        TreeSet<String> missingFingerprintHandlers = new TreeSet<>();
        for (BlobHandler handler : HANDLERS.values()) {
            if (handler.snapshotContract() != BlobHandler.SnapshotContract.STATEFUL) {
                continue;
            }
            String storeKey = handler.storeKey();
            try {
                // The sink drops null or blank keys and null payloads; a negative schema makes
                // CapturedSnapshot throw inside the sink, which the catch below logs. A repeated
                // key overwrites the earlier report.
                handler.captureSnapshot(server, (capturedStoreKey, schemaVersion, payload) -> {
                    if (capturedStoreKey == null || capturedStoreKey.isBlank() || payload == null) {
                        return;
                    }
                    snapshots.put(capturedStoreKey, new CapturedSnapshot(schemaVersion, payload));
                });
            } catch (Throwable t) {
                LOGGER.warn("Blob handler '{}' failed fast-seek snapshot capture", storeKey, t);
            }
            // Checked after the try, so a handler that reported and then threw still counts as
            // captured.
            if (!snapshots.containsKey(storeKey)) {
                missingStatefulHandlers.add(storeKey);
            }
            try {
                handler.fingerprintSnapshot(server, (capturedStoreKey, fingerprint) -> {
                    if (capturedStoreKey == null || capturedStoreKey.isBlank() || fingerprint == null) {
                        return;
                    }
                    // Cloned so later changes to the handler's array cannot alter the stored
                    // fingerprint.
                    fingerprints.put(capturedStoreKey, fingerprint.clone());
                });
            } catch (Throwable t) {
                LOGGER.warn("Blob handler '{}' failed fast-seek snapshot fingerprint", storeKey, t);
            }
            if (!fingerprints.containsKey(storeKey)) {
                missingFingerprintHandlers.add(storeKey);
            }
        }
        // The fingerprint map is passed as is because the SnapshotReadiness constructor copies
        // every array; the lists come out key-sorted from the TreeSets.
        return new SnapshotReadiness(Map.copyOf(snapshots), List.copyOf(missingStatefulHandlers), fingerprints, List.copyOf(missingFingerprintHandlers));
    }

    /**
     * Unlike dispatch, failures here are collected per key. Null or empty input returns an empty
     * result, which counts as restored.
     */
    public static SnapshotApplyResult applySnapshotPayloads(ReplayServer server, Map<String, byte[]> encodedSnapshotsByStoreKey) {
        if (encodedSnapshotsByStoreKey == null || encodedSnapshotsByStoreKey.isEmpty()) {
            return SnapshotApplyResult.empty();
        }
        // With a null server, an empty registry access still lets the read buffer be built; apply
        // then receives the null server.
        RegistryAccess registryAccess = server == null ? new RegistryAccess.ImmutableRegistryAccess(List.of()) : server.registryAccess();
        TreeSet<String> appliedHandlers = new TreeSet<>();
        TreeSet<String> missingHandlers = new TreeSet<>();
        TreeSet<String> failedHandlers = new TreeSet<>();
        TreeMap<String, String> failureMessages = new TreeMap<>();
        for (Map.Entry<String, byte[]> entry : encodedSnapshotsByStoreKey.entrySet()) {
            // Keys with no registered handler are recorded as missing, not treated as failures.
            BlobHandler handler = HANDLERS.get(entry.getKey());
            if (handler == null) {
                missingHandlers.add(entry.getKey());
                continue;
            }
            try {
                CapturedSnapshot snapshot = decodeCapturedSnapshot(entry.getValue());
                // payload() returns a fresh copy, so the wrapped buffer cannot change the stored
                // snapshot; it is released on every path.
                ByteBuf raw = Unpooled.wrappedBuffer(snapshot.payload());
                try {
                    handler.apply(server, snapshot.schemaVersion(), ReplayByteBufs.create(raw, registryAccess));
                } finally {
                    raw.release();
                }
                appliedHandlers.add(entry.getKey());
            } catch (Throwable t) {
                failedHandlers.add(entry.getKey());
                // Stored as simple class name plus message, e.g. "IllegalArgumentException:
                // Trailing bytes after blob snapshot payload".
                failureMessages.put(entry.getKey(), t.getClass().getSimpleName() + ": " + t.getMessage());
                LOGGER.warn("Blob handler '{}' failed fast-seek snapshot restore", entry.getKey(), t);
            }
        }
        return new SnapshotApplyResult(
                List.copyOf(appliedHandlers),
                List.copyOf(missingHandlers),
                List.copyOf(failedHandlers),
                Map.copyOf(failureMessages)
        );
    }

    /**
     * Package-private reset that empties the shared registry between tests.
     */
    static void clearHandlersForTests() {
        HANDLERS.clear();
    }

    /**
     * Copies the array on construction and on every read, so neither the caller nor a reader can
     * change the held bytes.
     */
    public record CapturedSnapshot(int schemaVersion, byte[] payload) {
        public CapturedSnapshot {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Blob snapshot schema version must be non-negative");
            }
            if (payload == null) {
                throw new IllegalArgumentException("Blob snapshot payload must not be null");
            }
            payload = payload.clone();
        }

        public byte[] payload() {
            return payload.clone();
        }
    }

    public record SnapshotReadiness(
            Map<String, CapturedSnapshot> snapshots,
            List<String> missingStatefulHandlers,
            Map<String, byte[]> fingerprintsByStoreKey,
            List<String> missingFingerprintHandlers
    ) {
        /**
         * Without fingerprint data, missingFingerprintHandlers is empty, so readiness depends only
         * on missingStatefulHandlers.
         */
        public SnapshotReadiness(Map<String, CapturedSnapshot> snapshots, List<String> missingStatefulHandlers) {
            this(snapshots, missingStatefulHandlers, Map.of(), List.of());
        }

        public SnapshotReadiness {
            snapshots = Map.copyOf(snapshots);
            missingStatefulHandlers = List.copyOf(missingStatefulHandlers);
            // Null keys or arrays are dropped here, while the other copies reject null elements.
            fingerprintsByStoreKey = copyByteArrays(fingerprintsByStoreKey);
            missingFingerprintHandlers = List.copyOf(missingFingerprintHandlers);
        }

        /**
         * The snapshot map may hold extra keys reported by handlers; readiness looks only at the
         * two missing lists.
         */
        public boolean exactSeekReady() {
            return missingStatefulHandlers.isEmpty() && missingFingerprintHandlers.isEmpty();
        }

        /**
         * Returns new array copies on every call.
         */
        public Map<String, byte[]> fingerprintsByStoreKey() {
            return copyByteArrays(fingerprintsByStoreKey);
        }

        /**
         * Bare handler payloads without the schema header; use encodedPayloadsByStoreKey for input
         * to applySnapshotPayloads.
         */
        public Map<String, byte[]> payloadsByStoreKey() {
            Map<String, byte[]> payloads = new TreeMap<>();
            for (Map.Entry<String, CapturedSnapshot> entry : snapshots.entrySet()) {
                payloads.put(entry.getKey(), entry.getValue().payload());
            }
            return Map.copyOf(payloads);
        }

        /**
         * Each value carries the schema version, in the format decodeCapturedSnapshot expects.
         */
        public Map<String, byte[]> encodedPayloadsByStoreKey() {
            Map<String, byte[]> payloads = new TreeMap<>();
            for (Map.Entry<String, CapturedSnapshot> entry : snapshots.entrySet()) {
                payloads.put(entry.getKey(), encodeCapturedSnapshot(entry.getValue()));
            }
            return Map.copyOf(payloads);
        }
    }

    private static Map<String, byte[]> copyByteArrays(Map<String, byte[]> payloads) {
        Map<String, byte[]> copies = new TreeMap<>();
        for (Map.Entry<String, byte[]> entry : payloads.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            copies.put(entry.getKey(), entry.getValue().clone());
        }
        return Map.copyOf(copies);
    }

    public record SnapshotApplyResult(List<String> appliedHandlers, List<String> missingHandlers,
                                      List<String> failedHandlers, Map<String, String> failureMessages) {
        public SnapshotApplyResult {
            appliedHandlers = List.copyOf(appliedHandlers);
            missingHandlers = List.copyOf(missingHandlers);
            failedHandlers = List.copyOf(failedHandlers);
            failureMessages = Map.copyOf(failureMessages);
        }

        static SnapshotApplyResult empty() {
            return new SnapshotApplyResult(List.of(), List.of(), List.of(), Map.of());
        }

        /**
         * Handlers that applied successfully do not affect the result; only missing or failed keys
         * do.
         */
        public boolean exactSeekRestored() {
            return missingHandlers.isEmpty() && failedHandlers.isEmpty();
        }

        /**
         * The message lists the missing and failed keys.
         */
        public void requireExactSeekRestored() {
            if (!exactSeekRestored()) {
                throw new IllegalStateException("Blob snapshot restore incomplete; missing=" + missingHandlers + ", failed=" + failedHandlers);
            }
        }
    }

    /**
     * Layout is a varint schema version followed by a varint length and the bytes. Example: schema
     * 2 with payload [a,b,c] encodes as [02][03][a][b][c], five bytes.
     */
    private static byte[] encodeCapturedSnapshot(CapturedSnapshot snapshot) {
        ByteBuf raw = Unpooled.buffer();
        try {
            FriendlyByteBuf out = new FriendlyByteBuf(raw);
            out.writeVarInt(snapshot.schemaVersion());
            out.writeByteArray(snapshot.payload());
            return ByteBufUtil.getBytes(raw, 0, raw.writerIndex(), false);
        } finally {
            raw.release();
        }
    }

    /**
     * Inverse of encodeCapturedSnapshot; every malformed input ends as IllegalArgumentException,
     * which applySnapshotPayloads records as a failed key.
     */
    private static CapturedSnapshot decodeCapturedSnapshot(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            throw new IllegalArgumentException("Blob snapshot payload is empty");
        }
        ByteBuf raw = Unpooled.wrappedBuffer(encoded);
        try {
            FriendlyByteBuf in = new FriendlyByteBuf(raw);
            int schemaVersion = in.readVarInt();
            // Example: [02][05][a][b][c] declares five bytes but holds three, so the read throws
            // IndexOutOfBoundsException and the catch below reports a truncated payload.
            byte[] payload = in.readByteArray(MAX_SNAPSHOT_PAYLOAD_BYTES);
            // Example: [02][01][x][y] decodes one byte and leaves y unread, so the value is
            // rejected instead of being partly applied.
            if (in.isReadable()) {
                throw new IllegalArgumentException("Trailing bytes after blob snapshot payload");
            }
            return new CapturedSnapshot(schemaVersion, payload);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Truncated blob snapshot payload", e);
        } finally {
            raw.release();
        }
    }

    /**
     * The payload is encoded fully before startAction, so a failing writer leaves no action in the
     * stream.
     */
    private static void writeBlob(ReplayWriter w, String storeKey, int schemaVersion, Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf out = w.friendlyByteBuf();
        // The scratch buffer shares the output's registry access so registry-aware encodings match
        // the final stream.
        RegistryFriendlyByteBuf tmp = ReplayByteBufs.create(Unpooled.buffer(), out.registryAccess());
        try {
            try {
                writer.accept(tmp);
            } catch (Throwable t) {
                // writer threw before we started the action; nothing to roll back.
                FlashReplay.LOGGER.warn("Failed to encode blob '{}'; skipping (no action written).", storeKey, t);
                return;
            }
            w.startAction(ActionBlob.INSTANCE);
            try {
                // Written in order: constant byte 1, store key, schema version, payload length,
                // payload bytes.
                out.writeByte(1);
                out.writeUtf(storeKey);
                out.writeVarInt(schemaVersion);
                out.writeVarInt(tmp.readableBytes()); // raw payload length, not including the length prefix
                // Consumes all readable bytes of the scratch buffer.
                out.writeBytes(tmp);
                w.finishAction(ActionBlob.INSTANCE);
            } catch (Throwable t) {
                // Header may be partially written; abort the action instead of finishing it.
                FlashReplay.LOGGER.warn("Failed to write blob '{}' action; rolling back partial header.", storeKey, t);
                // Discards the partly written action so no incomplete blob frame reaches the
                // replay.
                w.abortAction();
            }
        } finally {
            // Releases the scratch buffer on every path, including the early return after a writer
            // failure.
            tmp.release();
        }
    }
}
