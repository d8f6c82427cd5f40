package com.mivefen.flashreplay.action;

import com.mivefen.flashreplay.FlashReplayResourceLocations;
import com.mivefen.flashreplay.compat.blob.BlobStore;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.playback.ReplayServer;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Handles the {@code blob/optional} action.
 *
 * <p>Payload layout:
 * <pre>
 *   byte   formatVersion   (1 is handled)
 *   utf    storeKey
 *   varint schemaVersion
 *   varint payloadLen
 *   bytes  payload
 * </pre>
 * <p>For format version 1 the payload is passed to {@link BlobStore#dispatch}
 * together with the store key and schema version. Payloads of other format
 * versions are skipped.
 */
public class ActionBlob implements Action {
    private static final Identifier NAME = FlashReplayResourceLocations.createPublicResourceLocation("blob/optional");
    public static final ActionBlob INSTANCE = new ActionBlob();

    /**
     * Maximum allowed blob payload size in bytes. Anything beyond this triggers
     * an {@link IllegalStateException}.
     */
    private static final int MAX_BLOB_PAYLOAD = 64 << 20;

    private ActionBlob() {}

    @Override
    public Identifier name() {
        return this.NAME;
    }

    @Override
    public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
        byte formatVersion = friendlyByteBuf.readByte();
        String storeKey = friendlyByteBuf.readUtf();
        int schemaVersion = friendlyByteBuf.readVarInt();
        int payloadLen = friendlyByteBuf.readVarInt();
        int readable = friendlyByteBuf.readableBytes();
        // Checked before readBytes so a bad length fails with this context; e.g. payloadLen 100
        // with 40 readable bytes throws. The cap is 64 << 20 = 67,108,864 bytes.
        if (payloadLen < 0 || payloadLen > readable || payloadLen > MAX_BLOB_PAYLOAD) {
            throw new IllegalStateException("ActionBlob: invalid payloadLen=" + payloadLen
                    + " (readable=" + readable + ", max=" + MAX_BLOB_PAYLOAD
                    + ", storeKey=" + storeKey + ", schema=" + schemaVersion + ")");
        }
        // readBytes copies into a new buffer owned here and released in finally. The reader now
        // sits past the payload whatever the format version.
        ByteBuf raw = friendlyByteBuf.readBytes(payloadLen);
        try {
            switch (formatVersion) {
                case 1: {
                    // The wrapper sees only this blob's bytes but keeps the outer registry access.
                    RegistryFriendlyByteBuf data = ReplayByteBufs.create(raw, friendlyByteBuf.registryAccess());
                    BlobStore.dispatch(replayServer, storeKey, schemaVersion, data);
                    break;
                }
                default:
                    // Unknown frame format. We've already advanced the reader past
                    // the payload above, so subsequent actions remain correctly
                    // aligned.
                    break;
            }
        } finally {
            raw.release();
        }
    }
}
