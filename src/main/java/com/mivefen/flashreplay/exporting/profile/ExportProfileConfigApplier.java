/*
 * Copies a seed profile's size, framerate, supersampling and transparency into the live export
 * config, then checks the container, video codec, encoder and audio against a capability snapshot
 * before writing each one. An unsupported container ends the apply at that point, after the size
 * settings are written. An image-sequence container turns audio off and returns the PNG frame
 * pattern. The returned result carries text for fields outside the config, which the caller fills
 * in, along with any warnings.
 */
package com.mivefen.flashreplay.exporting.profile;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.exporting.BitrateText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a seed profile into the live export settings. A value the installed ffmpeg cannot
 * produce keeps the current setting and adds a warning instead.
 */
public final class ExportProfileConfigApplier {
    /** Frame-number pattern used for PNG sequences, as the Start Export window shows it. */
    static final String PNG_SEQUENCE_FORMAT = "%04d";

    private ExportProfileConfigApplier() {
    }

    public static ExportProfileConfigResult apply(ExportProfile profile,
                                                  FlashReplayConfigV1.SubcategoryInternalExport export,
                                                  FfmpegExportCapabilitySnapshot capabilities) {
        // CUSTOM carries no container: the user's own settings stay untouched.
        if (profile.container() == null) {
            return new ExportProfileConfigResult(null, null, List.of());
        }
        List<String> warnings = new ArrayList<>();
        export.resolution = new int[]{profile.resolutionX(), profile.resolutionY()};
        export.validateResolution();
        export.framerate = new float[]{(float) profile.framerate()};
        export.ssaa = profile.ssaa();
        export.transparentBackground = profile.transparent();

        VideoContainer container = profile.container();
        // Image sequences skip the check because they are written without ffmpeg.
        if (!container.isImageSequence()
                && !Arrays.asList(capabilities.containers(profile.transparent())).contains(container)) {
            warnings.add("Export profile " + profile.displayName() + ": FFmpeg cannot write " + container.text()
                    + "; the container was left as " + export.container.text());
            // Container, codec, encoder and audio keep their previous values, but the resolution,
            // framerate, ssaa and transparency written above stay changed.
            return new ExportProfileConfigResult(null, null, warnings);
        }
        export.container = container;
        if (container.isImageSequence()) {
            export.recordAudio = false;
            return new ExportProfileConfigResult(null, PNG_SEQUENCE_FORMAT, warnings);
        }

        VideoCodec codec = profile.codec();
        VideoCodec[] codecs = capabilities.videoCodecs(container, profile.transparent());
        // If the snapshot offers no codec for this container, neither branch runs: the old codec
        // stays and no warning is added.
        if (codec != null && Arrays.asList(codecs).contains(codec)) {
            export.videoCodec = codec;
        } else if (codecs.length > 0) {
            warnings.add("Export profile " + profile.displayName() + ": no encoder for " + (codec == null ? "?" : codec.text())
                    + "; using " + codecs[0].text());
            export.videoCodec = codecs[0];
        }
        // This reads export.videoCodec rather than the profile's codec, so it may be a fallback
        // codec or the one left over from before.
        String[] encoders = capabilities.encoders(export.videoCodec);
        int preferred = profile.preferredEncoder() == null ? -1 : Arrays.asList(encoders).indexOf(profile.preferredEncoder());
        // An unknown or null preferred encoder gives -1, which becomes index 0. For example, with
        // encoders {"a","b"} and "b" preferred, the index is 1.
        export.selectedVideoEncoder = new int[]{Math.max(0, preferred)};
        export.clampSelectedEncoder(encoders.length);

        AudioCodec audioCodec = profile.audioCodec();
        boolean audioAvailable = audioCodec != null && Arrays.asList(capabilities.audioCodecs(container)).contains(audioCodec);
        if (profile.recordAudio() && !audioAvailable) {
            warnings.add("Export profile " + profile.displayName() + ": audio "
                    + (audioCodec == null ? "" : audioCodec.text()) + " is not available in " + container.text() + "; audio is off");
        }
        export.recordAudio = profile.recordAudio() && audioAvailable;
        // If the audio codec is unavailable, the previous audio codec is kept.
        if (audioAvailable) {
            export.audioCodec = audioCodec;
        }
        export.stereoAudio = profile.stereoAudio();
        export.ensureAudioCodec();

        export.qualityMode = FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.BITRATE;
        // A bitrate of 0 or less selects the encoder's ceiling, and the returned text stays null
        // so the bitrate field is left as it is.
        export.useMaximumBitrate = profile.bitrate() <= 0;
        String bitrateText = profile.bitrate() > 0 ? BitrateText.format(profile.bitrate()) : null;
        return new ExportProfileConfigResult(bitrateText, null, warnings);
    }
}
