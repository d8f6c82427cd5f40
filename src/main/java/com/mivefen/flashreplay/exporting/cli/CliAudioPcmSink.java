package com.mivefen.flashreplay.exporting.cli;

import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio sink for the CLI backend.
 *
 * Writes the interleaved Float32 little-endian PCM stream to a temp file so
 * the CLI pipeline can pass that file as a second FFmpeg input.
 *
 * Samples are interleaved by sample:
 *
 * ```text
 * sample0 ch0, sample0 ch1, sample1 ch0, sample1 ch1, ...
 * ```
 */
public final class CliAudioPcmSink implements AutoCloseable {
	private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/cli-audio-pcm-sink");
	/**
	 * Each float becomes four little-endian bytes. For example, 480 stereo frames are 960 floats,
	 * or 3840 bytes.
	 */
	private static final int BYTES_PER_SAMPLE = Float.BYTES;

	/** FFmpeg input format token for interleaved little-endian float PCM. */
	public static final String FFMPEG_INPUT_FORMAT = "f32le";

	private final Path tempFile;
	private final int sampleRate;
	private final int channels;
	private final boolean deleteOnClose;
	private final OutputStream out;

	/**
	 * Reused scratch for little-endian conversion. Grows to the largest block
	 * seen and never shrinks.
	 */
	private byte[] scratch = new byte[0];
	private long totalSamples = 0L;
	private boolean closed = false;

	private CliAudioPcmSink(Path tempFile, int sampleRate, int channels, boolean deleteOnClose, OutputStream out) {
		this.tempFile = tempFile;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.deleteOnClose = deleteOnClose;
		this.out = out;
	}

	/**
	 * Open a temp-file PCM sink under the supplied work directory.
	 *
	 * @param parentDir    directory to write into; created if missing
	 * @param sampleRate   must match the sample rate of appended samples
	 * @param channels     must match the channel count of appended samples
	 * @param deleteOnClose whether [#close()] removes the temp file
	 */
	public static CliAudioPcmSink open(Path parentDir, int sampleRate, int channels, boolean deleteOnClose)
			throws IOException {
		if (sampleRate <= 0) throw new IllegalArgumentException("sampleRate must be positive: " + sampleRate);
		if (channels <= 0) throw new IllegalArgumentException("channels must be positive: " + channels);
		Files.createDirectories(parentDir);
		// The temp-file name is unique, so several exports sharing one work directory do not
		// overwrite each other's audio.
		Path tempFile = Files.createTempFile(parentDir, "flashreplay-export-audio-", ".f32le");
		OutputStream out = new BufferedOutputStream(Files.newOutputStream(tempFile));
		LOGGER.debug("Opened f32le PCM sink {} ({} Hz, {} ch, deleteOnClose={})",
				tempFile, sampleRate, channels, deleteOnClose);
		return new CliAudioPcmSink(tempFile, sampleRate, channels, deleteOnClose, out);
	}

	/**
	 * Append interleaved Float32 samples from a FloatBuffer.
	 *
	 * @param buffer samples to append, from its position to its limit; the
	 *               buffer position is left unchanged
	 */
	public void append(FloatBuffer buffer) throws IOException {
		// A null buffer returns before the open check, so it is accepted even after close.
		if (buffer == null) return;
		ensureOpen();
		int from = buffer.position();
		int to = buffer.limit();
		int count = to - from;
		if (count <= 0) return;
		byte[] bytes = stage(count);
		// The wrap is limited to this block's bytes; leftover bytes from an earlier, larger block
		// sit past the limit and are never written.
		ByteBuffer le = ByteBuffer.wrap(bytes, 0, count * BYTES_PER_SAMPLE).order(ByteOrder.LITTLE_ENDIAN);
		// Absolute get(i) reads without moving the buffer position, so the caller can reuse the
		// buffer unchanged.
		for (int i = from; i < to; i++) le.putFloat(buffer.get(i));
		out.write(bytes, 0, count * BYTES_PER_SAMPLE);
		// This counts floats across all channels, not frames. At 48000 Hz stereo, 96000 floats are
		// one second.
		totalSamples += count;
	}

	/**
	 * Append interleaved Float32 samples from a raw float array.
	 *
	 * @param samples samples to append
	 * @param offset  starting offset
	 * @param length  number of floats to write
	 */
	public void append(float[] samples, int offset, int length) throws IOException {
		// A zero or negative length returns here, before the bounds and open checks.
		if (samples == null || length <= 0) return;
		if (offset < 0 || length < 0 || offset + length > samples.length) {
			throw new IndexOutOfBoundsException("offset=" + offset + " length=" + length
					+ " arrayLength=" + samples.length);
		}
		ensureOpen();
		byte[] bytes = stage(length);
		ByteBuffer le = ByteBuffer.wrap(bytes, 0, length * BYTES_PER_SAMPLE).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < length; i++) le.putFloat(samples[offset + i]);
		out.write(bytes, 0, length * BYTES_PER_SAMPLE);
		totalSamples += length;
	}

	/** Append interleaved Float32 samples from a raw float array. */
	public void append(float[] samples) throws IOException {
		if (samples == null) return;
		append(samples, 0, samples.length);
	}

	/** Interleaved float samples appended so far, counted across all channels. */
	public long totalSamples() {
		return totalSamples;
	}

	/** Sample rate of the f32le stream. */
	public int sampleRate() {
		return sampleRate;
	}

	/** Interleaved channel count in the f32le stream. */
	public int channels() {
		return channels;
	}

	/** Temp-file location of the raw mixed audio stream. */
	public Path path() {
		return tempFile;
	}

	/** Snapshot the f32le temp stream for the mux stage. */
	public Plan plan() {
		// The sample count is taken at call time, so later appends are not reflected in the
		// returned plan.
		return new Plan(tempFile, FFMPEG_INPUT_FORMAT, sampleRate, channels, totalSamples);
	}

	/** Flush and fsync the stream file before FFmpeg opens it during mux. */
	public void finish() throws IOException {
		ensureOpen();
		// Buffered bytes must reach the file before the fsync, or FFmpeg could read a stream
		// missing its tail.
		out.flush();
		DurableFiles.fsyncFile(tempFile);
		LOGGER.debug("Finished f32le PCM stream {} ({} samples, {} ch)",
				tempFile, totalSamples, channels);
	}

	/**
	 * Grow-and-reuse staging buffer holding at least `sampleCount * Float.BYTES`
	 * bytes. Buffers larger than needed are fine - the tail is never written.
	 */
	private byte[] stage(int sampleCount) {
		// For example, 1024 floats need 4096 bytes; a smaller request reuses the existing array.
		int needed = sampleCount * BYTES_PER_SAMPLE;
		if (scratch.length < needed) scratch = new byte[needed];
		return scratch;
	}

	private void ensureOpen() {
		if (closed) throw new IllegalStateException("CliAudioPcmSink is closed: " + tempFile);
	}

	@Override
	public void close() throws IOException {
		if (closed) return;
		// The sink is marked closed before the stream closes, so a failing close is not retried
		// and later appends are rejected.
		closed = true;
		try {
			out.close();
		} finally {
			// Because this runs in finally, deletion is tried even when closing the stream threw.
			if (deleteOnClose) {
				try {
					Files.deleteIfExists(tempFile);
				} catch (IOException e) {
					// A failed delete is only logged, so close does not throw for it and the temp
					// file stays on disk.
					LOGGER.warn("Failed to delete f32le PCM temp file {}: {}", tempFile, e.toString());
				}
			}
		}
	}

	/**
	 * Raw stream description used when constructing FFmpeg input args.
	 *
	 * @param path            f32le stream path
	 * @param inputFormat     FFmpeg raw-PCM input format
	 * @param sampleRate      sample rate
	 * @param channels        interleaved channel count
	 * @param totalSamples    interleaved float samples written so far
	 */
	public record Plan(Path path, String inputFormat, int sampleRate, int channels, long totalSamples) {}
}
