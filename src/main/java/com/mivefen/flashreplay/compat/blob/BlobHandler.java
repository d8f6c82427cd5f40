package com.mivefen.flashreplay.compat.blob;

import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Server-side replay sink for one Flash Replay blob store key.
 *
 * <p>Snapshot handlers may opt into exact fast-seek capture. They are expected
 * to capture only compact mod-owned state: IDs, params, counters, and persisted
 * data. Do not store live Minecraft objects such as players, worlds, levels,
 * block entities, menus, or registry holders.
 */
public interface BlobHandler {
    /**
     * Only STATEFUL handlers are visited by snapshot capture; NO_STATE handlers never have
     * captureSnapshot or fingerprintSnapshot called.
     */
    enum SnapshotContract {
        /** The mod has no compatibility state that is required at an exact seek point. */
        NO_STATE,
        /**
         * The mod owns compatibility state that can affect later replay behavior.
         * Such handlers take part in snapshot capture and fingerprinting.
         */
        STATEFUL
    }

    @FunctionalInterface
    interface SnapshotSink {
        /**
         * A null or blank storeKey or a null payload is dropped. A negative schemaVersion makes
         * the store throw inside this call.
         */
        void accept(String storeKey, int schemaVersion, byte[] payload);
    }

    @FunctionalInterface
    interface SnapshotFingerprintSink {
        /**
         * A null or blank storeKey or a null fingerprint is dropped. The array is cloned on
         * receipt.
         */
        void accept(String storeKey, byte[] fingerprint);
    }

    /** Exact blob key this handler owns, e.g. {@code "examplemod:handler-name"}. */
    String storeKey();

    /** Applies one recorded blob payload. Dispatch only reaches the handler registered for the store key. */
    void apply(ReplayServer server, int schemaVersion, RegistryFriendlyByteBuf payload);

    /** Whether this handler requires compatibility state for exact seek. Defaults to stateless. */
    default SnapshotContract snapshotContract() {
        // Stateless is the safe default: exact seek readiness never waits on this handler.
        return SnapshotContract.NO_STATE;
    }

    /**
     * Captures compatibility state needed for exact seek. Stateful handlers must
     * report a payload under their own store key, or exact seek is not ready.
     */
    default void captureSnapshot(ReplayServer server, SnapshotSink sink) {
    }

    /**
     * Produces a fingerprint of the compatibility state. Stateful handlers must
     * report one under their own store key, or exact seek is not ready.
     */
    default void fingerprintSnapshot(ReplayServer server, SnapshotFingerprintSink sink) {
    }
}
