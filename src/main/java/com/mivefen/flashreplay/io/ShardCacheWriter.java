package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.FailurePropagation;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the chunk-cache shard files under {@code level_chunk_caches} for one
 * record folder. Owns the {@code shard id -> open FileChannel} map and the
 * dirty-shard set. A frame is appended as
 * {@code [4-byte big-endian body length][body bytes]}.
 *
 * <p>For each shard it keeps a single open {@link FileChannel} (opened lazily on
 * the first write into that shard and reused for every later write), and writes
 * heap {@link ByteBuffer}s wrapping the source ByteBuf's backing array. Channels
 * are not synced per write; {@link #forceDirty()} fsyncs only the shards written
 * since the last force. {@link #close()} closes every channel.
 *
 * <p>Input must be heap-backed; a direct buffer is rejected.
 */
final class ShardCacheWriter {
	private static final Logger LOGGER = LoggerFactory.getLogger(ShardCacheWriter.class);

	private final Path recordFolder;

	/** Open write channel per shard, created on first use and held open until
	 * {@link #close()} or until the shard is deleted by {@link #deleteShards}. */
	private final Int2ObjectOpenHashMap<FileChannel> chunkCacheChannels =
			new Int2ObjectOpenHashMap<>();
	/** Whether the shared {@code level_chunk_caches} directory has been created. */
	private boolean chunkCacheDirCreated = false;
	/** Shards written since their channel was last {@link #forceDirty() forced}; only these get {@code force}d. */
	private final IntOpenHashSet dirtyChunkCacheShards = new IntOpenHashSet();

	ShardCacheWriter(Path recordFolder) {
		this.recordFolder = recordFolder;
	}

	/**
	 * Appends the written contents of {@code chunkCacheOutput} (from its array
	 * offset up to its writer index) to shard {@code index}'s file as-is. Does
	 * nothing for a null or empty buffer.
	 */
	void write(RegistryFriendlyByteBuf chunkCacheOutput, int index) {
		if (chunkCacheOutput == null || chunkCacheOutput.writerIndex() == 0) {
			return;
		}
		if (!chunkCacheOutput.hasArray()) {
			throw new IllegalStateException("writeChunkCacheFile expected a heap-backed ByteBuf; got "
					+ chunkCacheOutput.getClass().getSimpleName() + " (isDirect="
					+ chunkCacheOutput.isDirect() + ")");
		}
		// Unlike writeFrame, this adds no length prefix. It writes from the array offset, not the
		// reader index, so bytes already read are included.
		writeBuffers(index, ByteBuffer.wrap(chunkCacheOutput.array(),
				chunkCacheOutput.arrayOffset(), chunkCacheOutput.writerIndex()));
	}

	/**
	 * Appends one chunk-cache frame body without copying: the 4-byte big-endian
	 * length prefix is written as a small {@link ByteBuffer}, and the readable
	 * body bytes are written directly from the body's backing array.
	 */
	void writeFrame(RegistryFriendlyByteBuf frameBody, int index) {
		if (frameBody == null || frameBody.readableBytes() == 0) {
			return;
		}
		if (!frameBody.hasArray()) {
			throw new IllegalStateException("writeFrame expected a heap-backed ByteBuf; got "
					+ frameBody.getClass().getSimpleName() + " (isDirect=" + frameBody.isDirect() + ")");
		}
		int bodyLength = frameBody.readableBytes();
		// Size is checked against the reader's limit before any byte reaches the file, so an
		// oversized frame leaves the shard untouched.
		ReplayLevelChunkCacheReader.validatePacketSize(
				recordFolder.resolve("level_chunk_caches").resolve(String.valueOf(index)),
				bodyLength);
		ByteBuffer header = ByteBuffer.allocate(4);
		header.putInt(bodyLength);
		header.flip();
		ByteBuffer body = ByteBuffer.wrap(frameBody.array(),
				frameBody.arrayOffset() + frameBody.readerIndex(), bodyLength);
		writeBuffers(index, header, body);
	}

	private void writeBuffers(int index, ByteBuffer... buffers) {
		try {
			FileChannel ch = channelFor(index);
			// The channel is opened without APPEND, so each write positions at the current end.
			// The start offset is kept for rollback.
			long start = ch.size();
			ch.position(start);
			try {
				for (ByteBuffer buffer : buffers) {
					// A single write may take only part of the buffer, so the loop repeats until
					// it is drained.
					while (buffer.hasRemaining()) {
						ch.write(buffer);
					}
				}
			} catch (IOException | RuntimeException e) {
				// Cuts the file back to its pre-write size. A length header left without its body
				// would misalign every later frame in the shard.
				rollbackPartialWrite(ch, start);
				throw e;
			}
			// No ch.force(false) here: the channel stays open and its bytes are fsynced
			// in batch by forceDirty(). Mark the shard so that force covers it.
			dirtyChunkCacheShards.add(index);
		} catch (IOException e) {
			throw FailurePropagation.asRuntime(e);
		}
	}

	/** Returns the open write-channel for {@code index}, creating the (shared)
	 * {@code level_chunk_caches} directory and shard file and opening it on first
	 * use. The channel is reused until {@link #close()}. */
	private FileChannel channelFor(int index) throws IOException {
		FileChannel ch = chunkCacheChannels.get(index);
		if (ch != null) return ch;
		Path dir = recordFolder.resolve("level_chunk_caches");
		if (!chunkCacheDirCreated) {
			// Done once per writer. Later shards skip the directory check.
			Files.createDirectories(dir);
			chunkCacheDirCreated = true;
		}
		Path file = dir.resolve(String.valueOf(index));
		// No TRUNCATE_EXISTING: an existing shard file keeps its contents and new frames go after
		// them.
		FileChannel newCh = FileChannel.open(file,
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		try {
			// If registering the channel fails, it is closed below so the file handle is not left
			// open.
			chunkCacheChannels.put(index, newCh);
			return newCh;
		} catch (Throwable t) {
			try { newCh.close(); } catch (IOException ignored) {}
			throw t;
		}
	}

	/**
	 * A rollback failure is only logged, so the caller still sees the original write failure.
	 */
	private static void rollbackPartialWrite(FileChannel ch, long start) {
		try {
			ch.truncate(start);
			ch.position(start);
		} catch (IOException rollbackFailure) {
			LOGGER.warn("Failed to roll back partial chunk-cache shard write to {} bytes", start,
					rollbackFailure);
		}
	}

	/**
	 * fsyncs the shards written since their channel was last forced, then clears
	 * the dirty set. Cheap when nothing is dirty.
	 */
	void forceDirty() {
		if (dirtyChunkCacheShards.isEmpty()) return;
		for (int shard : dirtyChunkCacheShards) {
			FileChannel ch = chunkCacheChannels.get(shard);
			// A dirty id with no open channel has nothing to force and is skipped.
			if (ch == null) continue;
			try {
				ch.force(false);
			} catch (IOException e) {
				throw FailurePropagation.asRuntime(e);
			}
		}
		// Cleared only after every shard is forced. If one force throws, the whole set stays dirty
		// and a later call forces all of them again.
		dirtyChunkCacheShards.clear();
	}

	/** fsync and close every open shard channel, ignoring failures. */
	void close() {
		for (FileChannel ch : chunkCacheChannels.values()) {
			try {
				ch.force(false);
			} catch (IOException ignored) {
			}
			try {
				ch.close();
			} catch (IOException ignored) {
			}
		}
		// Later writes reopen channels through channelFor.
		chunkCacheChannels.clear();
		dirtyChunkCacheShards.clear();
	}

	/**
	 * Ids of the shard files currently on disk under {@code level_chunk_caches}.
	 * Skips entries whose names are not canonical non-negative decimal integers.
	 */
	IntSet existingShardIds() {
		IntOpenHashSet ids = new IntOpenHashSet();
		Path dir = recordFolder.resolve("level_chunk_caches");
		// A missing directory means no shards, so the set is empty.
		if (!Files.isDirectory(dir)) return ids;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			for (Path entry : stream) {
				Integer id = parseShardId(entry.getFileName().toString());
				if (id != null) ids.add(id);
			}
		} catch (IOException e) {
			throw FailurePropagation.asRuntime(e);
		}
		return ids;
	}

	/**
	 * Parses a pure non-negative decimal shard file name, or returns {@code null}
	 * when the name is not a shard file. Requires digits only (no sign/whitespace)
	 * and canonical decimal round-trip (no leading zeros, so {@code "007"} is
	 * rejected while {@code "0"} and {@code "7"} are accepted). A digits-only but
	 * out-of-int-range name throws inside {@code Integer.parseInt}, so it is caught
	 * and rejected as {@code null} too.
	 */
	private static Integer parseShardId(String name) {
		if (name.isEmpty()) return null;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Rejects signs, whitespace and any non-digit before parsing.
			if (c < '0' || c > '9') return null;
		}
		try {
			int id = Integer.parseInt(name);
			// Example: "007" parses to 7, whose string "7" differs, so it is rejected.
			return Integer.toString(id).equals(name) ? id : null;
		} catch (NumberFormatException e) {
			// Example: "9999999999" is all digits but exceeds 2147483647, so it lands here.
			return null;
		}
	}

	/**
	 * Whole-shard delete: for each shard id in {@code deletable}, close any open
	 * channel, drop its dirty tracking and delete the shard file (ignoring an
	 * already-absent file). Failures are logged, not thrown. Does nothing for a
	 * null or empty set.
	 */
	void deleteShards(IntSet deletable) {
		if (deletable == null || deletable.isEmpty()) return;
		Path dir = recordFolder.resolve("level_chunk_caches");
		for (int shard : deletable) {
			// Removed from the map, so a later write to this id reopens and recreates the file.
			FileChannel ch = chunkCacheChannels.remove(shard);
			if (ch != null) {
				try { ch.close(); } catch (IOException e) {
					// Log and continue deleting the file.
					LOGGER.warn("Failed to close chunk-cache shard channel {} before GC delete", shard, e);
				}
			}
			// Dropped so forceDirty does not look for a closed channel.
			dirtyChunkCacheShards.remove(shard);
			Path file = dir.resolve(String.valueOf(shard));
			try {
				Files.deleteIfExists(file);
			} catch (IOException e) {
				LOGGER.warn("Whole-shard GC could not delete unreferenced shard {} ({})", shard, file, e);
			} catch (UncheckedIOException e) {
				LOGGER.warn("Whole-shard GC could not delete unreferenced shard {} ({})", shard, file, e);
			}
		}
	}
}
