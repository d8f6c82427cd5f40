package com.mivefen.flashreplay.exporting.cli;

import java.nio.FloatBuffer;

/**
 * Uniform sink contract for one export's mixed audio.
 *
 * Lets the interleaved Float32 PCM stream of an export feed an encode backend
 * through one signature.
 *
 * Call contract: {@link #accept} zero or more blocks in render order, then
 * {@link #finish}, then {@link #close}. Implementations treat `finish` as
 * "no more data" (flush / EOF) and make `close` idempotent.
 */
public interface AudioFrameSink extends AutoCloseable {

	/**
	 * Sink that discards everything, for exports that still need a sink but
	 * have no audio to write.
	 */
	AudioFrameSink NO_OP = new AudioFrameSink() {
		// The block is ignored without being read, so the caller's buffer position stays where it
		// was.
		@Override public void accept(FloatBuffer interleavedFloat32Pcm) {}
		@Override public void finish() {}
		// There is nothing to release, so repeated close calls are harmless and satisfy the
		// idempotent contract.
		@Override public void close() {}
	};

	/**
	 * Consume one interleaved Float32 PCM block.
	 *
	 * @param interleavedFloat32Pcm `sample * channels + channel` interleaved
	 *        samples, from the buffer's position up to its limit
	 */
	void accept(FloatBuffer interleavedFloat32Pcm);

	/**
	 * Signal end of stream, after the last block.
	 */
	void finish();

	/**
	 * Release resources. Idempotent.
	 */
	@Override
	void close();
}
