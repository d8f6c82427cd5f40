/*
 * Stores Sable sub-level payloads as a stateful snapshot blob for the replay server. During
 * playback, apply decodes a blob and replaces the Sable sub-level entries in the server's snapshot
 * packet list with the decoded ones. While a snapshot is being processed, it also sends them to
 * each replay viewer. captureSnapshot and fingerprintSnapshot walk that same list, so a blob
 * written by one and hashed by the other cover identical bytes.
 */
package com.mivefen.flashreplay.compat.sable;

import com.mivefen.flashreplay.compat.blob.BlobHandler;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;
import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SableSubLevelBlobHandler implements BlobHandler {
    @Override
    public String storeKey() {
        return SableSubLevelPayloads.STORE_KEY;
    }

    @Override
    public SnapshotContract snapshotContract() {
        return SnapshotContract.STATEFUL;
    }

    @Override
    public void apply(ReplayServer server, int schemaVersion, RegistryFriendlyByteBuf data) {
        // Blobs of any other schema version are ignored without touching server state.
        if (schemaVersion != SableSubLevelPayloads.SCHEMA_VERSION) {
            return;
        }

        // Decoding runs before the null-server check, so an out-of-range count still throws even
        // when there is no server.
        List<byte[]> rawPayloads = SableSubLevelPayloads.decode(data);
        if (server == null) {
            return;
        }

        List<ReplayRawCustomPayload> payloads = new ArrayList<>(rawPayloads.size());
        for (byte[] rawPayload : rawPayloads) {
            if (SableSubLevelPayloads.isSableSubLevelPayload(rawPayload)) {
                payloads.add(new ReplayRawCustomPayload(rawPayload, false));
            }
        }

        // Removing earlier Sable entries before adding keeps repeated applies from stacking
        // copies, and an empty blob therefore clears them.
        server.customPacketsInSnapshot.removeIf(SableSubLevelPayloads::isSableSubLevelPayload);
        server.customPacketsInSnapshot.addAll(payloads);

        if (server.isProcessingSnapshot) {
            for (ServerPlayer viewer : server.getReplayViewers()) {
                for (ReplayRawCustomPayload payload : payloads) {
                    PacketDistributor.sendToPlayer(viewer, payload);
                }
            }
        }
    }

    @Override
    public void captureSnapshot(ReplayServer server, SnapshotSink sink) {
        List<byte[]> payloads = new ArrayList<>();
        if (server != null) {
            for (ReplayRawCustomPayload payload : server.customPacketsInSnapshot) {
                if (SableSubLevelPayloads.isSableSubLevelPayload(payload)) {
                    payloads.add(payload.packetBytes());
                }
            }
        }

        sink.accept(SableSubLevelPayloads.STORE_KEY, SableSubLevelPayloads.SCHEMA_VERSION, SableSubLevelPayloads.encode(payloads));
    }

    @Override
    public void fingerprintSnapshot(ReplayServer server, SnapshotFingerprintSink sink) {
        List<byte[]> payloads = new ArrayList<>();
        if (server != null) {
            for (ReplayRawCustomPayload payload : server.customPacketsInSnapshot) {
                if (SableSubLevelPayloads.isSableSubLevelPayload(payload)) {
                    payloads.add(payload.packetBytes());
                }
            }
        }

        sink.accept(SableSubLevelPayloads.STORE_KEY, fingerprint(SableSubLevelPayloads.encode(payloads)));
    }

    /**
     * Folds each unsigned byte into a 64-bit state by xor and then multiplication, and returns the
     * state as eight bytes, most significant first. Empty input returns the starting constant
     * unchanged.
     */
    private static byte[] fingerprint(byte[] payload) {
        long h = 0xcbf29ce484222325L;
        for (byte b : payload) {
            h ^= (b & 0xFFL);
            h *= 0x100000001b3L;
        }

        return new byte[]{
                (byte) (h >>> 56), (byte) (h >>> 48), (byte) (h >>> 40), (byte) (h >>> 32),
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h
        };
    }
}
