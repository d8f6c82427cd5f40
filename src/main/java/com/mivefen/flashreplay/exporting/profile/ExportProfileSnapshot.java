package com.mivefen.flashreplay.exporting.profile;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;

import org.jetbrains.annotations.Nullable;

/**
 * The values of a seed profile as they were when a job was built. Stored with the job in the
 * queue and the deliverables catalog, so a later change to the seeds does not rewrite history.
 * The custom profile has no container and no codec.
 */
public record ExportProfileSnapshot(
        String displayName,
        @Nullable VideoContainer container,
        @Nullable VideoCodec codec,
        @Nullable String preferredEncoder,
        boolean recordAudio,
        @Nullable AudioCodec audioCodec,
        boolean stereoAudio,
        int resolutionX,
        int resolutionY,
        double framerate,
        int bitrate,
        boolean transparent,
        boolean ssaa
) {
    public static ExportProfileSnapshot from(ExportProfile profile) {
        return new ExportProfileSnapshot(profile.displayName(), profile.container(), profile.codec(),
                profile.preferredEncoder(), profile.recordAudio(), profile.audioCodec(), profile.stereoAudio(),
                profile.resolutionX(), profile.resolutionY(), profile.framerate(), profile.bitrate(),
                profile.transparent(), profile.ssaa());
    }
}
