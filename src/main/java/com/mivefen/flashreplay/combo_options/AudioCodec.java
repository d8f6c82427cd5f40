/*
 * Pairs each audio codec's display label with its ffmpeg codec family and lazily fetches that
 * family's ffmpeg encoder names through the CLI codec discovery.
 */
package com.mivefen.flashreplay.combo_options;

import java.util.Optional;

public enum AudioCodec implements ComboOption {
    AAC("AAC", "aac"),
    MP3("MP3", "mp3"),
    OPUS("Opus", "opus"),
    VORBIS("Vorbis", "vorbis");

    private final String label;
    private final String ffmpegCodecName;

    private String[] encoderCache;

    AudioCodec(String label, String ffmpegCodecName) {
        this.label = label;
        this.ffmpegCodecName = ffmpegCodecName;
    }

    @Override
    public String text() {
        return label;
    }

    /** Codec family in ffmpeg's vocabulary ("aac", "mp3", …). */
    public String codecName() {
        return ffmpegCodecName;
    }

    /**
     * ffmpeg encoder names for this codec family.
     * Empty when codec discovery is unavailable.
     */
    public synchronized String[] getEncoders() {
        // Discovery runs once per constant; when unavailable an empty array is returned uncached,
        // so a later call retries.
        if (encoderCache == null) {
            Optional<CliFfmpegCodecDiscovery> discovery = CliCodecDiscoveryAccess.discovery();
            if (discovery.isEmpty()) return new String[0];
            encoderCache = discovery.get().audioEncoderNames(ffmpegCodecName);
        }
        // Cloning keeps callers from altering the cached array.
        return encoderCache.clone();
    }
}
