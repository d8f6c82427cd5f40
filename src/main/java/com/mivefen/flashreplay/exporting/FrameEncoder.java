package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.exporting.cli.AudioFrameSink;
import com.mivefen.flashreplay.exporting.cli.CliAudioPcmSink;
import com.mivefen.flashreplay.exporting.cli.CliEncodeRequest;
import com.mivefen.flashreplay.exporting.cli.CliExportRequestFactory;
import com.mivefen.flashreplay.exporting.cli.CliFFmpegVideoWriter;
import com.mivefen.flashreplay.exporting.cli.PcmSinkAudioFrameSink;
import com.mivefen.flashreplay.exporting.png.FastPngWriter;
import com.mivefen.flashreplay.exporting.png.ParallelFrameWriter;
import com.mivefen.flashreplay.visuals.ColorGrade;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Takes the downloaded frames of an export in order: applies the colour grade, then hands each
 * frame to ffmpeg (video) or to the PNG writer pool (PNG sequence or single frame). Owns and
 * closes every frame it is given.
 */
final class FrameEncoder implements AutoCloseable {
    /**
     * A frame may take this long to be accepted before ffmpeg counts as stalled; the game side
     * between two frames (a replay seek, a loading screen) may take minutes.
     */
    private static final long PER_FRAME_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(300);
    private static final String DEFAULT_PNG_PATTERN = "%04d";

    private final ExportSettings settings;
    @Nullable private final ColorGrade grade;
    @Nullable private final VideoWriter videoWriter;
    @Nullable private final ParallelFrameWriter<NativeImage> pngWriter;
    private int submittedFrames;

    private FrameEncoder(ExportSettings settings, @Nullable VideoWriter videoWriter,
                         @Nullable ParallelFrameWriter<NativeImage> pngWriter) {
        this.settings = settings;
        this.grade = settings.editorState() == null || settings.editorState().replayVisuals == null
                ? null
                : settings.editorState().replayVisuals.colorGrade;
        this.videoWriter = videoWriter;
        this.pngWriter = pngWriter;
    }

    /**
     * @param target where this export writes: a file, or a folder for a ranged PNG sequence
     * @param ffmpeg the ffmpeg executable; unused for PNG output
     */
    static FrameEncoder open(ExportSettings settings, Path target, @Nullable Path ffmpeg) throws IOException {
        if (settings.container().isImageSequence()) {
            return new FrameEncoder(settings, null, openPngWriter(settings, target));
        }
        if (ffmpeg == null) {
            throw new IllegalStateException("FFmpeg was not found; video export needs FFmpeg");
        }
        PcmSinkAudioFrameSink audioSink = null;
        if (settings.recordAudio()) {
            Path audioDir = target.toAbsolutePath().getParent();
            audioSink = new PcmSinkAudioFrameSink(CliAudioPcmSink.open(audioDir, CliExportRequestFactory.AUDIO_SAMPLE_RATE,
                    settings.stereoAudio() ? 2 : 1, true));
        }
        try {
            CliEncodeRequest request = CliExportRequestFactory.create(settings, ffmpeg, settings.encoder(),
                    audioSink == null ? null : audioSink.path(), target.toString());
            VideoWriter writer = new CliFFmpegVideoWriter(ffmpeg, request,
                    audioSink == null ? AudioFrameSink.NO_OP : audioSink, PER_FRAME_TIMEOUT_NANOS);
            return new FrameEncoder(settings, writer, null);
        } catch (RuntimeException e) {
            if (audioSink != null) {
                audioSink.close();
            }
            throw e;
        }
    }

    private static ParallelFrameWriter<NativeImage> openPngWriter(ExportSettings settings, Path target) throws IOException {
        boolean singleFile = PNGSequenceCompletion.isSingleFile(settings.output());
        if (!singleFile) {
            Files.createDirectories(target);
        }
        TurboExportConfig turbo = TurboExportConfig.current();
        int cores = Runtime.getRuntime().availableProcessors();
        int workers = turbo.parallelPngWriter() && !singleFile ? cores : 1;
        int level = turbo.pngCompressionLevel();
        String pattern = pngPattern(settings.pngSequenceFormat());
        boolean alpha = settings.transparent();
        return new ParallelFrameWriter<>("flashreplay-png-writer", workers, cores, 8, (sequence, image) -> {
            Path file = singleFile ? target : target.resolve(String.format(Locale.ROOT, pattern, sequence));
            FastPngWriter.write(file, MemoryUtil.memByteBuffer(image.pixels, (int) image.size),
                    image.getWidth(), image.getHeight(), alpha, level);
            return file.getFileName().toString();
        });
    }

    /** Accepts "%04d" and "frame_%04d.png"; the extension is added when it is missing. */
    static String pngPattern(@Nullable String format) {
        String pattern = format == null || format.isBlank() ? DEFAULT_PNG_PATTERN : format;
        return pattern.toLowerCase(Locale.ROOT).endsWith(".png") ? pattern : pattern + ".png";
    }

    void encode(NativeImage frame, @Nullable FloatBuffer audio) {
        try {
            ColorGradeFramePass.apply(frame, grade);
        } catch (RuntimeException e) {
            frame.close();
            throw e;
        }
        if (videoWriter != null) {
            videoWriter.encode(frame, settings.recordAudio() ? audio : null);
        } else {
            pngWriter.submit(submittedFrames, frame);
        }
        submittedFrames++;
    }

    int submittedFrames() {
        return submittedFrames;
    }

    /** Waits for every frame to be written; returns how many were written. */
    int finish() {
        if (videoWriter != null) {
            videoWriter.finish();
            return submittedFrames;
        }
        return pngWriter.finish().size();
    }

    @Override
    public void close() {
        if (videoWriter != null) {
            videoWriter.close();
        } else {
            pngWriter.close();
        }
    }
}
