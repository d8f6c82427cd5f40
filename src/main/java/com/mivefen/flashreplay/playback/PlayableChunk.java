package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.io.ReplayReader;
import com.mivefen.flashreplay.record.ReplayChunkMetadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

/**
 * One chunk (segment) of a replay archive: the ticks {@code [startTick, startTick + duration)},
 * its snapshot and its timeline frames. The chunk's bytes are read when it is played; the readers
 * of recently played chunks are kept within the {@link ReaderCache} budget so seeking back into
 * them does not read the archive again.
 */
public final class PlayableChunk {
    private final String name;
    private final ReplayChunkMetadata metadata;
    private final int startTick;
    private final Path path;
    @Nullable
    private ReplayReader reader;
    /** Timeline frames read since the reader was last rewound. */
    private long framesRead;

    PlayableChunk(String name, ReplayChunkMetadata metadata, int startTick, Path path) {
        this.name = name;
        this.metadata = metadata;
        this.startTick = startTick;
        this.path = path;
    }

    public record ReaderCacheDiagnostics(int retainedReaders, int readerEntryBudget) {
    }

    public String name() {
        return name;
    }

    public ReplayChunkMetadata metadata() {
        return metadata;
    }

    public int startTick() {
        return startTick;
    }

    public int duration() {
        return metadata.duration;
    }

    /** First tick after this chunk. */
    public int endTick() {
        return startTick + metadata.duration;
    }

    public boolean containsTick(int tick) {
        return tick >= startTick && tick < endTick();
    }

    /** The chunk's reader, rewound to its first timeline frame. */
    ReplayReader open(ReaderCache cache) throws IOException {
        if (reader == null) {
            reader = new ReplayReader(Files.readAllBytes(path));
        }
        cache.retain(this);
        reader.rewind();
        framesRead = 0;
        return reader;
    }

    /** The reader as last opened, or null when it was released. */
    @Nullable
    ReplayReader reader() {
        return reader;
    }

    /** The next timeline frame, counting it for the action cursor; null at the end of the chunk. */
    @Nullable
    ReplayReader.Frame nextFrame() throws IOException {
        if (reader == null) {
            return null;
        }
        ReplayReader.Frame frame = reader.nextFrame();
        if (frame != null) {
            framesRead++;
        }
        return frame;
    }

    /** The action cursor: how many timeline frames were read since the chunk was opened. */
    long cursor() {
        return framesRead;
    }

    /** Moves the reader to {@code cursor} frames after the snapshot. */
    void seekCursor(long cursor) throws IOException {
        if (reader == null) {
            throw new IOException("Replay chunk " + name + " is not open");
        }
        reader.rewind();
        framesRead = 0;
        while (framesRead < cursor) {
            if (nextFrame() == null) {
                throw new IOException("Replay chunk " + name + " ends before action cursor " + cursor);
            }
        }
    }

    private void release() {
        reader = null;
        framesRead = 0;
    }

    /**
     * Keeps the readers (and so the bytes) of the most recently opened chunks, up to a budget.
     */
    static final class ReaderCache {
        static final int DEFAULT_READER_BUDGET = 4;

        private final int budget;
        private final Deque<PlayableChunk> retained = new ArrayDeque<>();

        ReaderCache(int budget) {
            this.budget = budget;
        }

        void retain(PlayableChunk chunk) {
            retained.remove(chunk);
            retained.addFirst(chunk);
            while (retained.size() > budget) {
                retained.removeLast().release();
            }
        }

        void clear() {
            for (PlayableChunk chunk : retained) {
                chunk.release();
            }
            retained.clear();
        }

        ReaderCacheDiagnostics diagnostics() {
            return new ReaderCacheDiagnostics(retained.size(), budget);
        }
    }
}
