/*
 * Builds a Summary record of short display labels from an export configuration, an optional
 * start/end tick pair and a bitrate string. Every input may be missing: a null export is replaced
 * by a freshly constructed default, and each helper returns a placeholder label such as "Full
 * replay", "Container pending" or "Codec pending" instead of failing. The container decides
 * whether audio applies, and that one flag feeds both the audio label and the warning flag. No
 * state is kept between calls.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class StartExportSummaryModel {
    private StartExportSummaryModel() {
    }

    static Summary from(FlashReplayConfigV1.SubcategoryInternalExport export, int[] startEndTick, String bitrateText) {
        // Only this local is read from here on, so later field access never dereferences null;
        // validateResolution runs before resolution[1] is read for the label, e.g. a height of
        // 1080 becomes "1080p".
        FlashReplayConfigV1.SubcategoryInternalExport safeExport = export != null ? export : new FlashReplayConfigV1.SubcategoryInternalExport();
        safeExport.validateResolution();
        boolean supportsAudio = supportsAudio(safeExport.container);
        return new Summary(
                safeExport.resolution[1] + "p",
                range(startEndTick),
                formatFramerate(safeExport.framerate),
                output(safeExport.container, safeExport.videoCodec),
                quality(safeExport, bitrateText),
                audio(supportsAudio, safeExport.recordAudio, safeExport.stereoAudio, safeExport.audioCodec),
                supportsAudio && !safeExport.recordAudio
        );
    }

    private static String range(int[] startEndTick) {
        // A range that is absent, shorter than two entries, has a negative start or ends at or
        // before its start falls back to the whole replay; for example [100, 100] gives "Full
        // replay" and [100, 400] gives "100 – 400 t".
        if (startEndTick == null || startEndTick.length < 2 || startEndTick[0] < 0 || startEndTick[1] <= startEndTick[0]) {
            return "Full replay";
        }
        return startEndTick[0] + " – " + startEndTick[1] + " t";
    }

    private static String formatFramerate(float[] framerate) {
        // A missing or empty framerate array is shown as 60 fps.
        float value = framerate != null && framerate.length != 0 ? framerate[0] : 60F;
        // Values within 0.001 of a whole number print as integers, so 59.9995 becomes "60 fps".
        if (Math.abs(value - Math.round(value)) < 0.001F) {
            return Math.round(value) + " fps";
        }
        // Two decimals are printed, then trailing zeros before " fps" are removed, so 29.50
        // becomes "29.5 fps" while 29.97 stays unchanged.
        return String.format(Locale.ROOT, "%.2f fps", value).replaceAll("0+ fps$", " fps");
    }

    private static String output(VideoContainer container, VideoCodec codec) {
        if (container == null) {
            return "Container pending";
        }
        if (container == VideoContainer.PNG_SEQUENCE) {
            return "PNG Sequence";
        }
        return container.name().toLowerCase(Locale.ROOT) + " · " + prettyVideoCodec(codec);
    }

    private static String quality(FlashReplayConfigV1.SubcategoryInternalExport export, String bitrateText) {
        // The "Balanced" shortcut applies only to a case-insensitive "20m" without max bitrate or
        // SSAA; the No GUI and Deterministic RNG tags are not shown in that case.
        if (!export.useMaximumBitrate && !export.ssaa && "20m".equalsIgnoreCase(bitrateText)) {
            return "Balanced";
        }
        List<String> tokens = new ArrayList<>();
        // Max bitrate overrides the typed text, and null or whitespace-only text reads "Bitrate
        // unset".
        tokens.add(export.useMaximumBitrate ? "Max bitrate" : (bitrateText == null || bitrateText.isBlank() ? "Bitrate unset" : bitrateText));
        if (export.ssaa) {
            tokens.add("SSAA");
        }
        if (export.noGui) {
            tokens.add("No GUI");
        }
        if (export.resetRng) {
            tokens.add("Deterministic RNG");
        }
        return String.join(", ", tokens);
    }

    private static boolean supportsAudio(VideoContainer container) {
        return container != null && container != VideoContainer.PNG_SEQUENCE;
    }

    private static String audio(boolean supportsAudio, boolean recordAudio, boolean stereoAudio, AudioCodec audioCodec) {
        if (!supportsAudio) {
            return "No audio";
        }
        if (!recordAudio) {
            return "Audio off (video only)";
        }
        // A null codec still yields a label, e.g. "Audio · Mono".
        return (audioCodec == null ? "Audio" : audioCodec.name()) + (stereoAudio ? " · Stereo" : " · Mono");
    }

    private static String prettyVideoCodec(VideoCodec codec) {
        if (codec == null) {
            return "Codec pending";
        }
        return switch (codec) {
            case H264 -> "H.264";
            case H265 -> "H.265";
            case PRO_RES -> "ProRes";
            case QUICK_TIME -> "QuickTime";
            case WEBP -> "WebP";
            case VP9 -> "VP9";
            case AV1 -> "AV1";
            case GIF -> "GIF";
        };
    }

    /**
     * audioWarning is true only when the container can carry audio but recording is off.
     */
    record Summary(
            String resolution,
            String range,
            String timing,
            String output,
            String quality,
            String audio,
            boolean audioWarning
    ) {
    }
}
