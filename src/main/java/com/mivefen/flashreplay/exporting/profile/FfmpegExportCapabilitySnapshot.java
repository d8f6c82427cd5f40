package com.mivefen.flashreplay.exporting.profile;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.EncoderAvailability;
import com.mivefen.flashreplay.combo_options.FfmpegContainerCompatibility;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the installed ffmpeg can export, read once from codec discovery: the working encoders of
 * each codec and the codecs each container can hold. A PNG sequence is written without ffmpeg
 * and is always listed.
 */
public final class FfmpegExportCapabilitySnapshot {
    private final Map<VideoCodec, String[]> encoders;
    private final Set<String> availableAudio;
    private final EncoderAvailability availability;

    FfmpegExportCapabilitySnapshot(Map<VideoCodec, String[]> encoders, Set<String> availableAudio,
                                   EncoderAvailability availability) {
        this.encoders = new EnumMap<>(VideoCodec.class);
        for (VideoCodec codec : VideoCodec.values()) {
            this.encoders.put(codec, encoders.getOrDefault(codec, new String[0]).clone());
        }
        this.availableAudio = Set.copyOf(availableAudio);
        this.availability = availability;
    }

    /** Reads the codec enums' discovery; broken encoders are left out. */
    static FfmpegExportCapabilitySnapshot discover() {
        EncoderAvailability availability = VideoCodec.encoderAvailability();
        Map<VideoCodec, String[]> encoders = new EnumMap<>(VideoCodec.class);
        for (VideoCodec codec : VideoCodec.values()) {
            encoders.put(codec, Arrays.stream(codec.getEncoders()).filter(availability::isWorking).toArray(String[]::new));
        }
        return new FfmpegExportCapabilitySnapshot(encoders, FfmpegContainerCompatibility.availableAudioCodecNames(), availability);
    }

    /** Usable encoder names of the codec; the config's selectedVideoEncoder indexes this array. */
    public String[] encoders(VideoCodec codec) {
        if (codec == null) return new String[0];
        return encoders.get(codec).clone();
    }

    public EncoderAvailability availability() {
        return availability;
    }

    public VideoContainer[] containers(boolean transparent) {
        List<VideoContainer> containers = new ArrayList<>();
        for (VideoContainer container : VideoContainer.values()) {
            if (container.isImageSequence() || videoCodecs(container, transparent).length > 0) {
                containers.add(container);
            }
        }
        return containers.toArray(VideoContainer[]::new);
    }

    /**
     * Codecs the container may hold that have an encoder here; with transparency only codecs
     * that can carry alpha. AV1 is offered in MP4 only.
     */
    public VideoCodec[] videoCodecs(VideoContainer container, boolean transparent) {
        if (container == null || container.isImageSequence()) return new VideoCodec[0];
        Set<String> availableVideo = availableVideoCodecNames();
        return Arrays.stream(VideoCodec.values())
                .filter(codec -> FfmpegContainerCompatibility.supportsVideoCodec(container.extension(), container, codec,
                        transparent, availableVideo, availableAudio))
                .toArray(VideoCodec[]::new);
    }

    public AudioCodec[] audioCodecs(VideoContainer container) {
        if (container == null || container.isImageSequence()) return new AudioCodec[0];
        Set<String> availableVideo = availableVideoCodecNames();
        return Arrays.stream(AudioCodec.values())
                .filter(codec -> FfmpegContainerCompatibility.isAudioLegalAndAvailable(container.extension(), codec,
                        availableVideo, availableAudio))
                .toArray(AudioCodec[]::new);
    }

    private Set<String> availableVideoCodecNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Map.Entry<VideoCodec, String[]> entry : encoders.entrySet()) {
            if (entry.getValue().length > 0) names.add(entry.getKey().codecName());
        }
        return names;
    }
}
