package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.storage.DurableFiles;
import com.mivefen.flashreplay.util.FlashReplayThreads;
import com.mivefen.flashreplay.util.RateLimitedLog;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * Writes a recording's files off the client thread. Every task runs in submission order on one
 * worker thread, which owns the {@link ReplayWriter} of the chunk being built and the chunk-cache
 * {@link ShardCacheWriter}.
 *
 * <p>A finished chunk is written as {@code <recordFolder>/<chunkName>} and is followed by the
 * metadata.json that names it, both atomically. When the worker falls far behind, NORMAL tasks
 * are dropped; CRITICAL ones (data that cannot be rebuilt later, such as chunk and entity spawns)
 * never are.
 */
public final class AsyncReplaySaver {
    public enum Priority {
        CRITICAL,
        NORMAL
    }

    /** Backlog above which NORMAL tasks are dropped. */
    private static final int MAX_PENDING_NORMAL_TASKS = 200_000;

    private final Path recordFolder;
    private final ExecutorService executor;
    private final ShardCacheWriter shardCacheWriter;
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private volatile RegistryAccess registryAccess;
    private volatile Throwable failure;
    /** Worker thread only. */
    private ReplayWriter writer;

    public AsyncReplaySaver(Path recordFolder, RegistryAccess registryAccess) {
        this.recordFolder = recordFolder;
        this.registryAccess = registryAccess;
        this.shardCacheWriter = new ShardCacheWriter(recordFolder);
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            // A recording left unfinished must not keep the game from exiting; its folder stays
            // recoverable.
            Thread thread = FlashReplayThreads.newPlatform("Flash Replay Saver", runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    public Path recordFolder() {
        return recordFolder;
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** The first failure of a chunk or metadata write, or null. */
    @Nullable
    public Throwable failure() {
        return failure;
    }

    public int pendingTasks() {
        return pendingTasks.get();
    }

    /** Runs the task against the current chunk's writer; dropped when no chunk is open. */
    public void submit(Consumer<ReplayWriter> task) {
        submit(Priority.NORMAL, task);
    }

    public void submit(Priority priority, Consumer<ReplayWriter> task) {
        if (priority == Priority.NORMAL && pendingTasks.get() > MAX_PENDING_NORMAL_TASKS) {
            if (RateLimitedLog.shouldLog("AsyncReplaySaver.dropNormal")) {
                FlashReplay.LOGGER.warn("Replay saver is {} tasks behind; dropping recoverable replay data", pendingTasks.get());
            }
            return;
        }
        execute(() -> {
            ReplayWriter current = writer;
            if (current == null) {
                return;
            }
            try {
                task.accept(current);
            } catch (Throwable t) {
                current.abortAction();
                if (RateLimitedLog.shouldLog("AsyncReplaySaver.task")) {
                    FlashReplay.LOGGER.warn("Replay write task failed; the action was skipped", t);
                }
            }
        });
    }

    /** Opens a new chunk whose header lists the given actions. An unfinished chunk is dropped. */
    public void startChunk(List<Action> actions) {
        execute(() -> {
            if (writer != null) {
                writer.release();
            }
            writer = new ReplayWriter(actions, registryAccess);
        });
    }

    /** Ends the snapshot region of the current chunk. */
    public void finishSnapshot() {
        execute(() -> {
            if (writer != null) {
                writer.finishSnapshot();
            }
        });
    }

    /** Appends one encoded level chunk packet to the shard's cache file. */
    public void writeChunkCache(int shard, byte[] packetBytes) {
        execute(() -> {
            RegistryFriendlyByteBuf body = ReplayByteBufs.create(Unpooled.wrappedBuffer(packetBytes), registryAccess);
            try {
                shardCacheWriter.writeFrame(body, shard);
            } catch (RuntimeException e) {
                recordFailure("Cannot write chunk cache shard " + shard, e);
            }
        });
    }

    /**
     * Writes the current chunk as chunkName, then the metadata.json that metadataForChunk builds
     * from the chunk's bytes. The shards the chunk refers to are fsynced before the metadata
     * names it.
     */
    public void finishChunk(String chunkName, Function<byte[], String> metadataForChunk) {
        execute(() -> {
            if (writer == null) {
                return;
            }
            byte[] bytes = writer.toByteArray();
            writer.release();
            writer = null;
            try {
                Files.createDirectories(recordFolder);
                DurableFiles.writeAtomically(recordFolder.resolve(chunkName), bytes);
                shardCacheWriter.forceDirty();
                DurableFiles.writeTextAtomically(recordFolder.resolve("metadata.json"), metadataForChunk.apply(bytes));
            } catch (IOException | RuntimeException e) {
                recordFailure("Cannot write replay chunk " + chunkName, e);
            }
        });
    }

    /** Runs a task on the worker thread after everything submitted before it. */
    public void run(Runnable task) {
        execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                FlashReplay.LOGGER.warn("Replay saver task failed", e);
            }
        });
    }

    /** Worker thread only (inside {@link #run}): shard ids present on disk. */
    public IntSet existingShardIds() {
        return shardCacheWriter.existingShardIds();
    }

    /** Worker thread only (inside {@link #run}): deletes whole shards. */
    public void deleteShards(IntSet deletable) {
        shardCacheWriter.deleteShards(deletable);
    }

    /** Blocks until every task submitted before this call has run. */
    public void awaitIdle() {
        CompletableFuture<Void> barrier = new CompletableFuture<>();
        try {
            executor.execute(() -> barrier.complete(null));
        } catch (RuntimeException rejected) {
            return;
        }
        barrier.join();
    }

    /** Runs what is queued, drops an unfinished chunk, and closes the shard files. */
    public void close() {
        execute(() -> {
            if (writer != null) {
                writer.release();
                writer = null;
            }
            shardCacheWriter.close();
        });
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                FlashReplay.LOGGER.error("Replay saver did not finish writing within 5 minutes");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void execute(Runnable task) {
        pendingTasks.incrementAndGet();
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        } catch (RuntimeException rejected) {
            pendingTasks.decrementAndGet();
            FlashReplay.LOGGER.warn("Replay saver is closed; a write was dropped");
        }
    }

    private void recordFailure(String message, Throwable throwable) {
        FlashReplay.LOGGER.error(message, throwable);
        if (failure == null) {
            failure = throwable;
        }
    }
}
