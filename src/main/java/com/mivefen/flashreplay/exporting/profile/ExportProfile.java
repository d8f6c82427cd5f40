package com.mivefen.flashreplay.exporting.profile;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The seed export profiles of the Start Export window. CUSTOM leaves the export settings as the
 * user set them. A bitrate of 0 means the encoder's ceiling.
 */
public enum ExportProfile {
    CUSTOM("Custom", null, null, null, false, null, false, 0, 0, 0, 0, false, false),
    YOUTUBE_1080P60("YouTube 1080p60", VideoContainer.MP4, VideoCodec.H264, "libx264", true, AudioCodec.AAC, true,
            1920, 1080, 60, 24_000_000, false, false),
    YOUTUBE_4K60("YouTube 4K60", VideoContainer.MP4, VideoCodec.H264, "libx264", true, AudioCodec.AAC, true,
            3840, 2160, 60, 68_000_000, false, false),
    VERTICAL_SHORT("Vertical short 1080x1920", VideoContainer.MP4, VideoCodec.H264, "libx264", true, AudioCodec.AAC, true,
            1080, 1920, 30, 12_000_000, false, false),
    WEBM_VP9("WebM VP9 1080p", VideoContainer.WEBM, VideoCodec.VP9, "libvpx-vp9", true, AudioCodec.OPUS, true,
            1920, 1080, 60, 16_000_000, false, false),
    PRORES_MASTER("ProRes master 1080p", VideoContainer.MOV, VideoCodec.PRO_RES, "prores_ks", true, AudioCodec.AAC, true,
            1920, 1080, 60, 0, false, false),
    GIF_PREVIEW("GIF preview 480p", VideoContainer.GIF, VideoCodec.GIF, "gif", false, null, false,
            854, 480, 25, 0, false, false),
    PNG_SEQUENCE("PNG sequence 1080p", VideoContainer.PNG_SEQUENCE, null, null, false, null, false,
            1920, 1080, 60, 0, false, false);

    private final String displayName;
    @Nullable private final VideoContainer container;
    @Nullable private final VideoCodec codec;
    @Nullable private final String preferredEncoder;
    private final boolean recordAudio;
    @Nullable private final AudioCodec audioCodec;
    private final boolean stereoAudio;
    private final int resolutionX;
    private final int resolutionY;
    private final double framerate;
    private final int bitrate;
    private final boolean transparent;
    private final boolean ssaa;

    ExportProfile(String displayName, @Nullable VideoContainer container, @Nullable VideoCodec codec,
                  @Nullable String preferredEncoder, boolean recordAudio, @Nullable AudioCodec audioCodec,
                  boolean stereoAudio, int resolutionX, int resolutionY, double framerate, int bitrate,
                  boolean transparent, boolean ssaa) {
        this.displayName = displayName;
        this.container = container;
        this.codec = codec;
        this.preferredEncoder = preferredEncoder;
        this.recordAudio = recordAudio;
        this.audioCodec = audioCodec;
        this.stereoAudio = stereoAudio;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.framerate = framerate;
        this.bitrate = bitrate;
        this.transparent = transparent;
        this.ssaa = ssaa;
    }

    /** Every profile in declaration order; CUSTOM first. */
    public static List<ExportProfile> seedProfiles() {
        return List.of(values());
    }

    public String displayName() { return displayName; }
    @Nullable public VideoContainer container() { return container; }
    @Nullable public VideoCodec codec() { return codec; }
    @Nullable public String preferredEncoder() { return preferredEncoder; }
    public boolean recordAudio() { return recordAudio; }
    @Nullable public AudioCodec audioCodec() { return audioCodec; }
    public boolean stereoAudio() { return stereoAudio; }
    public int resolutionX() { return resolutionX; }
    public int resolutionY() { return resolutionY; }
    public double framerate() { return framerate; }
    public int bitrate() { return bitrate; }
    public boolean transparent() { return transparent; }
    public boolean ssaa() { return ssaa; }
}
