package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.action.ActionRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Reads one replay chunk (the layout {@link ReplayWriter} writes, or a legacy chunk without a
 * format version). The header's action names are resolved through {@link ActionRegistry}: an
 * unknown optional action is kept as a null entry and its frames are skipped by callers, an
 * unknown required action fails the open.
 *
 * <p>The whole chunk is held in memory; frames are read in order with {@link #nextFrame()} and
 * their bodies are slices of the chunk, valid until the next call.
 */
public final class ReplayReader {
    /** Most action names a header may declare. */
    static final int MAX_ACTIONS = 65_536;
    /** Longest action name in bytes. */
    static final int MAX_ACTION_NAME_BYTES = 131_068;

    private final Header header;
    private final List<Action> actions;
    private final ByteBuf data;
    private final int snapshotStart;
    private final int framesStart;

    public ReplayReader(byte[] chunk) throws IOException {
        this.header = readHeader(new ByteArrayInputStream(chunk));
        List<Action> resolved = new ArrayList<>(header.actionNames().size());
        for (String name : header.actionNames()) {
            Identifier id = Identifier.tryParse(name);
            if (id == null) {
                throw new IOException("Invalid replay action name: " + name);
            }
            Action action = ActionRegistry.get(id);
            if (action == null && !ActionRegistry.isOptional(id)) {
                throw new IOException("Replay chunk needs action " + id + ", which is not available");
            }
            resolved.add(action);
        }
        this.actions = Collections.unmodifiableList(resolved);
        if (header.snapshotSize() > chunk.length - header.headerBytes()) {
            throw new IOException("Replay snapshot size " + header.snapshotSize() + " runs past the chunk end");
        }
        this.data = Unpooled.wrappedBuffer(chunk);
        this.snapshotStart = header.headerBytes();
        this.framesStart = snapshotStart + header.snapshotSize();
        this.data.readerIndex(framesStart);
    }

    public static ReplayReader open(Path chunkFile) throws IOException {
        return new ReplayReader(Files.readAllBytes(chunkFile));
    }

    public int formatVersion() {
        return header.formatVersion();
    }

    public List<String> actionNames() {
        return header.actionNames();
    }

    /** The action behind a frame id, or null for an unknown optional action or a bad id. */
    @Nullable
    public Action actionFor(int actionId) {
        return actionId >= 0 && actionId < actions.size() ? actions.get(actionId) : null;
    }

    /** The id this chunk's header gives the action, compared by name. */
    public OptionalInt actionIdFor(Action action) {
        String name = action.name().toString();
        int index = header.actionNames().indexOf(name);
        return index < 0 ? OptionalInt.empty() : OptionalInt.of(index);
    }

    public boolean hasSnapshot() {
        return header.snapshotSize() > 0;
    }

    public int snapshotSize() {
        return header.snapshotSize();
    }

    /** A copy of the snapshot bytes, themselves a run of frames. */
    public byte[] snapshotBytes() {
        byte[] bytes = new byte[header.snapshotSize()];
        data.getBytes(snapshotStart, bytes);
        return bytes;
    }

    /** The frames of the snapshot region, read in full. */
    public List<Frame> snapshotFrames() throws IOException {
        ByteBuf snapshot = data.slice(snapshotStart, header.snapshotSize());
        List<Frame> frames = new ArrayList<>();
        Frame frame;
        while ((frame = readFrame(snapshot)) != null) {
            frames.add(frame);
        }
        return frames;
    }

    /** Moves back to the first frame after the snapshot. */
    public void rewind() {
        data.readerIndex(framesStart);
    }

    /** The next timeline frame, or null at the end of the chunk. A torn frame throws. */
    @Nullable
    public Frame nextFrame() throws IOException {
        return readFrame(data);
    }

    @Nullable
    private Frame readFrame(ByteBuf source) throws IOException {
        if (!source.isReadable()) {
            return null;
        }
        int actionId = readVarInt(source);
        if (source.readableBytes() < Integer.BYTES) {
            throw new EOFException("Replay frame header ended early");
        }
        int size = source.readInt();
        if (size < 0 || size > ReplayWriter.MAX_BODY_BYTES) {
            throw new IOException("Invalid replay action body size " + size);
        }
        if (actionId < 0 || actionId >= actions.size()) {
            throw new IOException("Replay action id out of range: " + actionId);
        }
        if (source.readableBytes() < size) {
            throw new EOFException("Replay action ended early: " + source.readableBytes() + "/" + size);
        }
        ByteBuf body = source.readSlice(size);
        return new Frame(actionId, header.actionNames().get(actionId), actions.get(actionId), body);
    }

    static int readVarInt(ByteBuf source) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (!source.isReadable()) {
                throw new EOFException("Replay VarInt ended early");
            }
            int current = source.readByte() & 0xFF;
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Replay VarInt is too large");
    }

    /**
     * One frame. action is null for an optional action this build does not know; body is a slice
     * of the chunk (its reader index moves as it is read).
     */
    public record Frame(int actionId, String actionName, @Nullable Action action, ByteBuf body) {
    }

    /**
     * headerBytes counts everything before the snapshot bytes, the snapshot size field included.
     */
    public record Header(int magic, int formatVersion, List<String> actionNames, int snapshotSize, int headerBytes) {
        public boolean isCurrent() {
            return ReplayChunkMagic.isCurrent(magic);
        }
    }

    /**
     * Reads the header from the start of a chunk stream and leaves the stream at the first
     * snapshot byte. Unknown magic, a bad count or length, or a truncated header throws.
     */
    public static Header readHeader(InputStream input) throws IOException {
        CountingInput in = new CountingInput(input);
        int magic = in.data.readInt();
        if (!ReplayChunkMagic.isKnown(magic)) {
            throw new IOException("Invalid replay chunk magic 0x" + Integer.toHexString(magic));
        }
        int formatVersion = 1;
        if (ReplayChunkMagic.isCurrent(magic)) {
            formatVersion = in.readVarInt();
            try {
                ReplayChunkMagic.validateFormatVersion(formatVersion);
            } catch (IllegalStateException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        int count = in.readVarInt();
        if (count < 0 || count > MAX_ACTIONS) {
            throw new IOException("Invalid replay action count " + count);
        }
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int length = in.readVarInt();
            if (length < 0 || length > MAX_ACTION_NAME_BYTES) {
                throw new IOException("Invalid replay action name length " + length);
            }
            byte[] bytes = new byte[length];
            in.data.readFully(bytes);
            names.add(new String(bytes, StandardCharsets.UTF_8));
        }
        int snapshotSize = in.data.readInt();
        if (snapshotSize < 0) {
            throw new IOException("Invalid replay snapshot size " + snapshotSize);
        }
        return new Header(magic, formatVersion, List.copyOf(names), snapshotSize, (int) in.count);
    }

    /** Writes a header in the current layout: magic, format version and the action names. */
    static void writeHeader(ByteBuf out, List<String> actionNames) {
        out.writeInt(ReplayChunkMagic.CURRENT);
        writeVarInt(out, ReplayStreamFormatPolicy.CURRENT_STREAM_FORMAT_VERSION);
        writeVarInt(out, actionNames.size());
        for (String name : actionNames) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            writeVarInt(out, bytes.length);
            out.writeBytes(bytes);
        }
    }

    static void writeVarInt(ByteBuf out, int value) {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static final class CountingInput extends InputStream {
        private final InputStream input;
        private final DataInputStream data;
        private long count;

        private CountingInput(InputStream input) {
            this.input = input;
            this.data = new DataInputStream(this);
        }

        @Override
        public int read() throws IOException {
            int value = input.read();
            if (value >= 0) {
                count++;
            }
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            int read = input.read(bytes, offset, length);
            if (read > 0) {
                count += read;
            }
            return read;
        }

        private int readVarInt() throws IOException {
            int value = 0;
            for (int shift = 0; shift < 35; shift += 7) {
                int current = data.readUnsignedByte();
                value |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("Replay VarInt is too large");
        }
    }
}
