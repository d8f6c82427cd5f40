package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.action.Action;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Encodes a live-capture snapshot as the file-format frames the reader
 * expects: for each writer, a frame of
 * {@code [varint action ID][int body length][body bytes]}.
 *
 * <p>Body bytes must already be unwrapped to action content before being
 * handed to this encoder.
 */
public final class ReplaySnapshotFrameEncoder {

	/** Largest body a single frame may carry (64 MiB). */
	private static final int MAX_BODY_BYTES = 64 * 1024 * 1024;

	private ReplaySnapshotFrameEncoder() {
	}

	/**
	 * One entry in the snapshot. {@link #write} appends the already-unwrapped
	 * body bytes to the supplied target buffer.
	 */
	@FunctionalInterface
	public interface BodyWriter {
		/**
		 * Append body bytes to {@code target}.
		 */
		void write(RegistryFriendlyByteBuf target);
	}

	/**
	 * Encodes a snapshot of zero or more writes for {@code action} and returns
	 * the file-format bytes for the reader to process. The action must be
	 * in {@code reader}'s action table ({@link ReplayReader#actionIdFor}).
	 *
	 * <p>Each body is first written into a reused body buffer so its size can be
	 * checked, then appended to the output after its varint action id and int
	 * body length.
	 */
	public static byte[] encode(
			ReplayReader reader,
			RegistryAccess access,
			Action action,
			List<BodyWriter> bodies) {
		if (reader == null) {
			throw new IllegalArgumentException("ReplaySnapshotFrameEncoder requires a reader");
		}
		if (action == null) {
			throw new IllegalArgumentException("ReplaySnapshotFrameEncoder requires an action");
		}
		if (bodies == null) {
			throw new IllegalArgumentException("ReplaySnapshotFrameEncoder requires frame writers");
		}

		// Resolved once: every frame in this snapshot carries the same action id.
		OptionalInt aid = reader.actionIdFor(action);
		if (aid.isEmpty()) {
			throw new IllegalArgumentException(
					"Replay snapshot cannot encode action missing from reader header: " + action.name());
		}

		ByteBuf outBbuf = Unpooled.buffer();
		ByteBuf bodyBbuf = Unpooled.buffer();
		RegistryFriendlyByteBuf out = ReplayByteBufs.create(outBbuf, access);
		RegistryFriendlyByteBuf bodyBuf = ReplayByteBufs.create(bodyBbuf, access);
		try {
			for (BodyWriter body : bodies) {
				if (body == null) {
					throw new IllegalArgumentException("ReplaySnapshotFrameEncoder frame writer must not be null");
				}
				// Resets the reused buffer so each body starts at index 0. Without it, bodies
				// would pile up and each frame would repeat the earlier ones.
				bodyBuf.clear();
				body.write(bodyBuf);
				// Valid only because of the clear above: with both indices reset, the writer index
				// is exactly this body's length.
				int written = bodyBuf.writerIndex();
				// Checked before anything for this frame is written. An oversized body throws and
				// no bytes are returned.
				if (written > MAX_BODY_BYTES) {
					throw new IllegalStateException("Replay snapshot action " + action.name() + " wrote " + written
							+ " bytes, max " + MAX_BODY_BYTES);
				}
				// Example: action id 5 with a 3-byte body gives 8 bytes: 1 varint byte, 4 length
				// bytes and 3 body bytes.
				out.writeVarInt(aid.getAsInt());
				out.writeInt(written);
				out.writeBytes(bodyBuf, 0, written);
			}
			// Copied into an exactly sized array because both buffers are released in the finally
			// block. An empty body list yields a zero-length array.
			byte[] result = new byte[out.writerIndex()];
			out.getBytes(0, result);
			return result;
		} finally {
			bodyBuf.release();
			out.release();
		}
	}
}
