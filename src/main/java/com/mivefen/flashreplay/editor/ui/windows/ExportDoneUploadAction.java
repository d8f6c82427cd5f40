package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.MedalTvUploading;

import org.jetbrains.annotations.Nullable;

/**
 * Decision for the {@link ExportDoneEntryRenderer} action-row upload block: whether the
 * upload button is shown, whether it is enabled, and the tooltip when it is disabled.
 */
record ExportDoneUploadAction(boolean visible, boolean enabled, @Nullable String disabledTooltip) {


    /**
     * Resolves the upload-button rendering state for the supplied check result.
     *
     * @param canUpload {@code null} when uploading is allowed; otherwise the reason the file
     *                  cannot be uploaded (drives the tooltip)
     */
    static ExportDoneUploadAction from(@Nullable MedalTvUploading.CannotUploadReason canUpload) {
        // Null means uploading is allowed: button shown, enabled and without a tooltip.
        if (canUpload == null) {
            return new ExportDoneUploadAction(true, true, null);
        }
        // Any reason keeps the button visible but disabled, with a reason-specific tooltip.
        return new ExportDoneUploadAction(true, false, disabledTooltip(canUpload));
    }

    /**
     * Maps a {@link MedalTvUploading.CannotUploadReason} to the hardcoded English
     * disabled-button tooltip.
     */
    private static String disabledTooltip(MedalTvUploading.CannotUploadReason reason) {
        // The switch expression must cover every constant, so a new reason will not compile until
        // it gets a tooltip. A null reason would throw, but from() never passes one.
        return switch (reason) {
            case UNSUPPORTED_FORMAT -> "Cannot upload: unsupported output format";
            case FILE_MISSING -> "Cannot upload: file is missing";
            case ERROR_CHECKING_FILE -> "Cannot upload: error while checking file";
            case OVER_2GB -> "Cannot upload: file is over 2gb limit";
        };
    }

    @Nullable
    public String disabledTooltip() {
        return disabledTooltip;
    }
}
