package com.mivefen.flashreplay.sound;

import com.mivefen.flashreplay.FlashReplay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import org.jetbrains.annotations.Nullable;

/**
 * Decoded PCM of an imported audio file (48 kHz s16le stereo, as FFmpegAudioReader produces it).
 */
public final class FlashReplayAudioBuffer {
    /** The buffer of a load that decoded nothing; compared by identity. */
    public static final FlashReplayAudioBuffer EMPTY = new FlashReplayAudioBuffer(ByteBuffer.allocate(0),
            new AudioFormat(48000, 16, 2, true, false));

    private final ByteBuffer pcm;
    private final AudioFormat format;
    private byte[] waveform;

    private FlashReplayAudioBuffer(ByteBuffer pcm, AudioFormat format) {
        this.pcm = pcm;
        this.format = format;
    }

    /** Decodes the file through ffmpeg; null when it cannot be read or decoded. */
    @Nullable
    public static FFmpegAudioReader.RawAudioData readRaw(Path path) {
        try (InputStream inputStream = Files.newInputStream(path)) {
            return FFmpegAudioReader.read(inputStream);
        } catch (IOException e) {
            FlashReplay.LOGGER.error("Unable to open audio file {}", path, e);
            return null;
        }
    }

    /** Decodes the file; {@link #EMPTY} when nothing could be decoded. */
    public static FlashReplayAudioBuffer load(Path path) {
        FFmpegAudioReader.RawAudioData raw = readRaw(path);
        if (raw == null || raw.byteBuffer().limit() == 0) {
            return EMPTY;
        }
        return new FlashReplayAudioBuffer(raw.byteBuffer(), raw.audioFormat());
    }

    /** A read-only view positioned at the first sample. */
    public ByteBuffer pcm() {
        ByteBuffer view = pcm.asReadOnlyBuffer();
        view.position(0);
        return view;
    }

    public AudioFormat audioFormat() {
        return format;
    }

    public float durationInSeconds() {
        int frames = pcm.limit() / format.getFrameSize();
        return frames / format.getSampleRate();
    }

    /** The waveform averaged into {@code bins} bins (one byte per bin). */
    public synchronized byte[] getAveragedWaveform(int bins) {
        if (pcm.limit() == 0) {
            return new byte[0];
        }
        if (waveform == null) {
            ByteBuffer view = pcm.duplicate().order(pcm.order());
            view.position(0);
            waveform = AudioWaveform.extract(view, format);
        }
        return AudioWaveform.downsample(waveform, bins).clone();
    }
}
