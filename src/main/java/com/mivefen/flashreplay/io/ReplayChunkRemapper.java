/*
 * Rewrites a replay chunk by reading it wholly into memory, parsing its header with ReplayReader,
 * and running one frame loop over the snapshot region and then over the timeline region. The
 * snapshot is rewritten into its own buffer first, because the new header needs the snapshot's
 * rewritten size before its bytes. Both regions are parsed before the output file is opened, so a
 * bad frame throws before anything is written.
 */
package com.mivefen.flashreplay.io;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2IntMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Rewrites one replay chunk for an assembled archive: the header in the current layout (same
 * action names, same ids) and every level_chunk_cached id, in the snapshot and on the timeline,
 * replaced by its assembled id. All other frames are copied unchanged.
 */
final class ReplayChunkRemapper {
    /**
     * Only static methods are used; the class is never instantiated.
     */
    private ReplayChunkRemapper() {
    }

    /**
     * levelChunkCachedActionId -1 copies the frames as they are. A cached id missing from the
     * remap throws, since the reference would point at another chunk.
     */
    static void remapToFile(String chunkName, Path input, Path output, int levelChunkCachedActionId, Int2IntMap remap)
            throws IOException {
        byte[] chunk = Files.readAllBytes(input);
        ReplayReader.Header header = ReplayReader.readHeader(new ByteArrayInputStream(chunk));
        // Checking that the declared snapshot size fits in the bytes after the header keeps the
        // slices below inside the array and gives a named error instead of an index exception.
        if (header.snapshotSize() > chunk.length - header.headerBytes()) {
            throw new IOException("Replay snapshot size runs past the end of " + chunkName);
        }
        ByteBuf source = Unpooled.wrappedBuffer(chunk);
        ByteBuf snapshot = Unpooled.buffer(header.snapshotSize());
        ByteBuf out = Unpooled.buffer(chunk.length + 64);
        try {
            // Remapping can change the snapshot's length, since cached ids are varints: id 5 (one
            // byte) mapped to 300 (two bytes) makes that body one byte longer.
            remapFrames(chunkName, source.slice(header.headerBytes(), header.snapshotSize()), snapshot, levelChunkCachedActionId, remap);
            // writeHeader stops after the action names, so the snapshot size field is written
            // separately just below.
            ReplayReader.writeHeader(out, header.actionNames());
            out.writeInt(snapshot.readableBytes());
            out.writeBytes(snapshot);
            int framesStart = header.headerBytes() + header.snapshotSize();
            remapFrames(chunkName, source.slice(framesStart, chunk.length - framesStart), out, levelChunkCachedActionId, remap);
            // Resolving to an absolute path first means a bare file name still yields a parent
            // directory to create.
            Path parent = output.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (OutputStream stream = Files.newOutputStream(output)) {
                out.readBytes(stream, out.readableBytes());
            }
        } finally {
            // Both buffers are released even when a frame throws; source only wraps the array and
            // is not released.
            snapshot.release();
            out.release();
        }
    }

    private static void remapFrames(String chunkName, ByteBuf frames, ByteBuf out, int cachedActionId, Int2IntMap remap)
            throws IOException {
        while (frames.isReadable()) {
            int actionId = ReplayReader.readVarInt(frames);
            if (frames.readableBytes() < Integer.BYTES) {
                throw new IOException("Truncated frame header in " + chunkName);
            }
            int size = frames.readInt();
            // The size is checked against the bytes left in this region, so a frame cannot reach
            // past the snapshot into the timeline.
            if (size < 0 || size > frames.readableBytes()) {
                throw new IOException("Invalid frame size " + size + " in " + chunkName);
            }
            ByteBuf body = frames.readSlice(size);
            ReplayReader.writeVarInt(out, actionId);
            // These frames keep their original size and body byte for byte.
            if (actionId != cachedActionId) {
                out.writeInt(size);
                out.writeBytes(body);
                continue;
            }
            // Only the leading varint of the body is read; the rewritten body holds the assembled
            // id alone.
            int cacheId = ReplayReader.readVarInt(body);
            if (!remap.containsKey(cacheId)) {
                throw new IOException("Cached chunk " + cacheId + " of " + chunkName + " has no assembled id");
            }
            // Five bytes is the most a 32-bit varint can take.
            ByteBuf remapped = Unpooled.buffer(5);
            try {
                ReplayReader.writeVarInt(remapped, remap.get(cacheId));
                // The new body size is the length of the encoded id, between one and five bytes.
                out.writeInt(remapped.readableBytes());
                out.writeBytes(remapped);
            } finally {
                remapped.release();
            }
        }
    }
}
