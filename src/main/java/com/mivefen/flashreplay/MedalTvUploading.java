package com.mivefen.flashreplay;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.ExportSettings;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Checks whether a finished export can be shared to the clip service, and tracks an upload.
 * The service itself is not reachable from this build, so an upload that passes the checks ends
 * at once with an error message.
 */
public final class MedalTvUploading {

    /**
     * The largest file the service accepts.
     */
    private static final long MAX_UPLOAD_BYTES = 2L * 1024L * 1024L * 1024L;
    private static final Set<VideoContainer> UPLOADABLE_CONTAINERS = Set.of(
            VideoContainer.MP4,
            VideoContainer.MOV,
            VideoContainer.WEBM
    );

    private MedalTvUploading() {
    }

    public enum CannotUploadReason {
        UNSUPPORTED_FORMAT,
        FILE_MISSING,
        ERROR_CHECKING_FILE,
        OVER_2GB
    }

    /**
     * Progress of one upload. The UI reads the fields every frame and sets shouldCancel to stop
     * it.
     */
    public static final class UploadStatus {
        public volatile int progressPercentage;
        public volatile boolean finished;
        public volatile @Nullable String errorMessage;
        public volatile @Nullable Throwable throwable;
        public volatile @Nullable URI shareUrl;
        public volatile boolean shouldCancel;
        public final long startTime = System.currentTimeMillis();
    }

    /**
     * Returns null when the export may be uploaded, otherwise the first reason it may not.
     */
    public static @Nullable CannotUploadReason checkCanUpload(ExportSettings settings) {
        if (settings.container() == null || !UPLOADABLE_CONTAINERS.contains(settings.container())) {
            return CannotUploadReason.UNSUPPORTED_FORMAT;
        }
        Path output = settings.output();
        if (output == null || !Files.isRegularFile(output)) {
            return CannotUploadReason.FILE_MISSING;
        }
        try {
            if (Files.size(output) > MAX_UPLOAD_BYTES) {
                return CannotUploadReason.OVER_2GB;
            }
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("Unable to check export file {} for upload", output, e);
            return CannotUploadReason.ERROR_CHECKING_FILE;
        }
        return null;
    }

    public static UploadStatus upload(ExportSettings settings) {
        UploadStatus status = new UploadStatus();
        CannotUploadReason reason = checkCanUpload(settings);
        if (reason != null) {
            status.errorMessage = "Cannot upload: " + reason.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        } else {
            status.errorMessage = "The clip upload service is not available in this build";
        }
        status.finished = true;
        return status;
    }
}
