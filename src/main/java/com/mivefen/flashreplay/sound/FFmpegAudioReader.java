/*
 * Decodes audio of any container into 48 kHz, 16-bit stereo PCM by running the ffmpeg executable
 * supplied by FfmpegCliProvisioner. read spools the input stream to a temporary file. decodeToPcm
 * runs ffmpeg on that file and collects its stdout. The bytes are wrapped in a direct buffer with
 * a matching AudioFormat. Failures, including a binary that is not ready yet, are reported as null
 * rather than thrown.
 */
package com.mivefen.flashreplay.sound;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.BufferUtils;

public class FFmpegAudioReader {

	/**
	 * These values feed both the ffmpeg -ac, -ar and s16le arguments and the AudioFormat built in
	 * read, so they must stay in step.
	 */
	private static final int SAMPLE_RATE = 48000;
	private static final int CHANNELS = 2;
	private static final int BITS_PER_SAMPLE = 16;
	private static final Duration DECODE_TIMEOUT = Duration.ofMinutes(10);
	private static final long MAX_PCM_BYTES = 2L * 1024 * 1024 * 1024; // 2 GiB cap on decoded PCM

	public static record RawAudioData(ByteBuffer byteBuffer, AudioFormat audioFormat) {}

	public static RawAudioData read(final InputStream inputStream) {
		Path input = null;
		try {
			final FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
			if (provisioner == null) return null;

			final Path ffmpeg = provisioner.resolvedBinary().orElse(null);
			// Without a resolved binary this only starts provisioning in the background and
			// returns null, so a later call may succeed.
			if (ffmpeg == null) {
				provisioner.ensureReadyAsync();
				return null;
			}

			// ffmpeg is given a file path, so the stream is written to disk first. Once input is
			// set, the finally block deletes the file on every path.
			input = Files.createTempFile("flashreplay-audio-", ".bin");
			try (OutputStream os = Files.newOutputStream(input)) {
				inputStream.transferTo(os);
			}

			final byte[] pcm = decodeToPcm(ffmpeg, input);
			if (pcm == null || pcm.length == 0) {
				FlashReplay.LOGGER.error("Unable to read audio file: ffmpeg produced no PCM data");
				return null;
			}

			final ByteBuffer byteBuffer = BufferUtils.createByteBuffer(pcm.length);
			byteBuffer.put(pcm);
			byteBuffer.flip();

			// Signed and little-endian, matching the s16le output requested from ffmpeg.
			final AudioFormat format = new AudioFormat(SAMPLE_RATE, BITS_PER_SAMPLE, CHANNELS, true, false);
			return new RawAudioData(byteBuffer, format);
		} catch (Throwable t) {
			FlashReplay.LOGGER.error("Failed to read audio (ffmpeg CLI decode failed)", t);
			return null;
		} finally {
			if (input != null) try { Files.deleteIfExists(input); } catch (IOException ignored) {}
		}
	}

	private static byte[] decodeToPcm(final Path ffmpeg, final Path input) throws IOException, InterruptedException {
		List<String> cmd = List.of(ffmpeg.toString(),
				"-nostdin", "-hide_banner", "-loglevel", "error",
				"-i", input.toString(),
				"-vn",
				"-ac", Integer.toString(CHANNELS),
				"-ar", Integer.toString(SAMPLE_RATE),
				"-f", "s16le",
				"pipe:1");

		// Stdin comes from the null device, so ffmpeg can never wait on console input.
		Process process = new ProcessBuilder(cmd)
				.redirectInput(ProcessBuilder.Redirect.from(nullSource()))
				.start();

		AtomicReference<byte[]> pcmRef = new AtomicReference<>();
		AtomicReference<IOException> stdoutError = new AtomicReference<>();
		// Both output pipes are drained on their own threads while this thread waits, so neither
		// pipe can fill up and stall ffmpeg.
		Thread stdoutPump = FlashReplayThreads.newPlatform("flashreplay-audio-decode-stdout", () -> {
			try (InputStream os = process.getInputStream()) {
				pcmRef.set(readCapped(os, MAX_PCM_BYTES));
			} catch (IOException e) {
				stdoutError.set(e);
			}
		});
		StringBuilder stderr = new StringBuilder();
		Thread stderrPump = FlashReplayThreads.newPlatform("flashreplay-audio-decode-stderr", () -> {
			try (InputStream err = process.getErrorStream()) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = err.read(buf)) > 0) {
					// Stderr is only kept for the log message. Appending stops at about 64 KiB,
					// but reading continues so the pipe stays drained.
					if (stderr.length() < 65536) stderr.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException ignored) {}
		});
		stdoutPump.start();
		stderrPump.start();

		boolean reaped = false;
		try {
			// On timeout the process is killed and each pump gets up to five seconds to finish.
			if (!process.waitFor(DECODE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				stdoutPump.join(TimeUnit.SECONDS.toMillis(5));
				stderrPump.join(TimeUnit.SECONDS.toMillis(5));
				reaped = true;
				FlashReplay.LOGGER.error("ffmpeg audio decode timed out after {}", DECODE_TIMEOUT);
				return null;
			}
			stdoutPump.join();
			stderrPump.join();
			reaped = true;
			// Checked before the exit code, so exceeding the PCM cap surfaces as an IOException,
			// which read logs.
			if (stdoutError.get() != null) throw stdoutError.get();
			if (process.exitValue() != 0) {
				FlashReplay.LOGGER.error("ffmpeg audio decode failed (exit {}): {}", process.exitValue(), stderr.toString().trim());
				return null;
			}
			return pcmRef.get();
		} finally {
			// reaped stays false only when an exception, such as an interrupt, escapes before the
			// pumps are joined. The process is then killed and the pumps are briefly awaited.
			if (!reaped) {
				process.destroyForcibly();
				joinQuietly(stdoutPump);
				joinQuietly(stderrPump);
			}
		}
	}

	private static void joinQuietly(final Thread thread) {
		try {
			thread.join(TimeUnit.SECONDS.toMillis(5));
		} catch (InterruptedException e) {
			// Restores the interrupt status that join cleared when it threw.
			Thread.currentThread().interrupt();
		}
	}

	private static byte[] readCapped(final InputStream in, final long cap) throws IOException {
		ByteArrayOutputStream acc = new ByteArrayOutputStream(65536);
		byte[] buf = new byte[65_536];
		long total = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			total += n;
			// The check runs before writing, so the collected data never exceeds cap. The loop
			// ends when read returns -1 at end of stream.
			if (total > cap) throw new IOException("audio decode exceeded " + cap + " bytes");
			acc.write(buf, 0, n);
		}
		return acc.toByteArray();
	}

	private static File nullSource() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		return new File(os.contains("win") ? "NUL" : "/dev/null");
	}
}
