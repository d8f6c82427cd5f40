/*
 * Filters the VideoCodec and AudioCodec enums down to the codecs a given container can carry. Each
 * supported* method first rebuilds the sets of codec names that have at least one discovered
 * encoder. It then tests every enum value with a public predicate, which leaves the final legality
 * decision to ContainerCodecMatrix.validate. Audio is always checked as a pair with an anchor
 * video codec, so a container with no available legal video codec yields no audio codecs.
 * Image-sequence containers return empty arrays before any discovery is done.
 */
package com.mivefen.flashreplay.combo_options;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Uses the container/codec matrix to determine which {@link VideoCodec}
 * and {@link AudioCodec} values are valid for a {@link VideoContainer}.
 *
 * <p>Only legal container/codec combinations whose codecs also have at least one discovered
 * encoder are returned.
 */
public final class FfmpegContainerCompatibility {

    private FfmpegContainerCompatibility() {
    }

    static VideoCodec[] supportedVideoCodecs(VideoContainer container, boolean transparency) {
        // Still-image sequences cannot host any video codec
        if (container.isImageSequence()) {
            return new VideoCodec[0];
        }
        // Both availability sets are rebuilt on every call instead of being stored in this class,
        // and are passed to the predicate for each codec.
        Set<String> availableVideo = availableVideoCodecNames();
        Set<String> availableAudio = availableAudioCodecNames();
        String containerName = container.extension();
        return Arrays.stream(VideoCodec.values())
                .filter(codec -> supportsVideoCodec(containerName, container, codec,
                        transparency, availableVideo, availableAudio))
                .toArray(VideoCodec[]::new);
    }

    static AudioCodec[] supportedAudioCodecs(VideoContainer container) {
        if (container.isImageSequence()) {
            return new AudioCodec[0];
        }
        Set<String> availableVideo = availableVideoCodecNames();
        Set<String> availableAudio = availableAudioCodecNames();
        String containerName = container.extension();
        return Arrays.stream(AudioCodec.values())
                .filter(codec -> isAudioLegalAndAvailable(containerName, codec, availableVideo, availableAudio))
                .toArray(AudioCodec[]::new);
    }

    /**
     * The checks run from cheapest to costliest. AV1 is accepted only in MP4, then a transparency
     * request rejects codecs without alpha, and only then is the matrix consulted with a null
     * audio codec. When transparency is false, supportsTransparency and any discovery it triggers
     * are never called.
     */
    public static boolean supportsVideoCodec(String containerName, VideoContainer container, VideoCodec codec,
                                             boolean transparency, Set<String> availableVideo, Set<String> availableAudio) {
        if (codec == VideoCodec.AV1 && container != VideoContainer.MP4) {
            return false;
        }
        if (transparency && !codec.supportsTransparency()) {
            return false;
        }
        return ContainerCodecMatrix
                .validate(containerName, codec.codecName(), null, availableVideo, availableAudio)
                .ok();
    }

    public static boolean isAudioLegalAndAvailable(String containerName, AudioCodec codec,
                                                   Set<String> availableVideo, Set<String> availableAudio) {
        // Audio compatibility is validated as a codec pair — use the first legal video codec
        // that is available as the anchor.
        Optional<String> anchorVideo = ContainerCodecMatrix.legalVideoCodecs(containerName).stream()
                .filter(availableVideo::contains)
                .findFirst();
        // The anchor is the first codec in legalVideoCodecs order that is also in availableVideo.
        // For example, with a legal list of [h264, hevc] where only hevc has an encoder, hevc
        // becomes the anchor. With no anchor no pair can be validated, so every audio codec is
        // rejected for this container.
        if (anchorVideo.isEmpty()) {
            return false;
        }
        return ContainerCodecMatrix
                .validate(containerName, anchorVideo.get(), codec.codecName(), availableVideo, availableAudio)
                .ok();
    }

    /**
     * Collects FFmpeg codec names rather than display labels, keeping enum declaration order
     * through LinkedHashSet.
     */
    private static Set<String> availableVideoCodecNames() {
        Set<String> names = new LinkedHashSet<>();
        for (VideoCodec codec : VideoCodec.values()) {
            if (codec.getEncoders().length > 0) {
                names.add(codec.codecName());
            }
        }
        return names;
    }

    /**
     * This is the audio counterpart of the video set: codec names with at least one encoder, in
     * enum order.
     */
    public static Set<String> availableAudioCodecNames() {
        return Arrays.stream(AudioCodec.values())
                .filter(codec -> codec.getEncoders().length > 0)
                .map(AudioCodec::codecName)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
