package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.MedalTvUploading;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mojang.blaze3d.platform.NativeImage;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiStyleVar;

import java.nio.file.Path;
import java.text.NumberFormat;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Renders one export-done entry as a card: the output name on top, a clickable thumbnail
 * well on the left, and on the right a metadata grid (file size, run time, validation
 * status) followed by the action row.
 */
final class ExportDoneEntryRenderer {

    /** 16:9 thumbnail box every video variant fits inside (in unscaled UI pixels). */
    private static final int THUMB_BOX_W = 240;
    /**
     * 240x135 is exactly 16:9.
     */
    private static final int THUMB_BOX_H = 135;

    /** Reserved label column width for the metadata grid (in unscaled UI pixels). */
    private static final float META_LABEL_COL = 70f;
    /** Inner card padding (in unscaled UI pixels). */
    private static final int CARD_PAD_X = 10;
    private static final int CARD_PAD_Y = 8;

    // Icon codepoints for the thumbnail placeholder and the action buttons.
    private static final String GLYPH_PLAY_CIRCLE = "\uE037";
    private static final String GLYPH_PLAY_ARROW = "\uE037";    // same glyph, used on "Open file"
    private static final String GLYPH_FOLDER_OPEN = "\uE3C2";
    private static final String GLYPH_CLOUD_UPLOAD = "\uE88E";

    private ExportDoneEntryRenderer() { }

    /**
     * Renders one card for {@code entry}. Reads {@link ExportDoneWindow.FinishedExportEntry#thumbnail}
     * (nullable) and fetches the texture id via
     * {@link ExportDoneWindow.FinishedExportEntry#getThumbnailTextureId()}.
     *
     * @return the upload status kicked off this frame (when the user clicked upload), or
     *         {@code null} if no upload was kicked
     */
    @Nullable
    static MedalTvUploading.UploadStatus render(ExportDoneWindow.FinishedExportEntry entry) {
        Path output = entry.settings.output();
        float cardPadX = ReplayUI.scaleUi(CARD_PAD_X);
        float cardPadY = ReplayUI.scaleUi(CARD_PAD_Y);
        // Height is fixed before the child opens, so every card has the same size whatever its
        // contents.
        float cardHeight = cardHeight(cardPadY);

        ImGui.pushStyleColor(ImGuiCol.ChildBg, ReplayUIPalette.PANEL_BG);
        ImGui.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
        ImGui.pushStyleVar(ImGuiStyleVar.ChildRounding, ReplayUI.scaleUi(4));
        ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, cardPadX, cardPadY);
        MedalTvUploading.UploadStatus kickedOff = null;
        // endChild below runs whether or not beginChild returned true, matching ImGui's pairing
        // rule.
        if (ImGui.beginChild("##EdEntry", 0, cardHeight, true)) {
            ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, ellipsize(displayName(entry, output),
                    ImGui.getContentRegionAvailX()));
            ImGui.spacing();
            renderThumbnailWell(entry, output);
            ImGui.sameLine(0f, ReplayUI.scaleUi(12));
            kickedOff = renderMetadataColumn(entry, output);
        }
        ImGui.endChild();
        // Pop counts must match the two style vars and two colors pushed above. Adding a push
        // means bumping these.
        ImGui.popStyleVar(2);
        ImGui.popStyleColor(2);
        return kickedOff;
    }

    /**
     * Card outer height: name row, thumbnail well and vertical padding, plus a trailing
     * {@code scaleUi(8)} of bottom breathing room.
     */
    private static float cardHeight(float cardPadY) {
        float nameRowHeight = ImGui.getTextLineHeightWithSpacing();
        float thumbHeight = ReplayUI.scaleUi(THUMB_BOX_H);
        return nameRowHeight + thumbHeight + cardPadY * 2f + ReplayUI.scaleUi(8);
    }

    /**
     * Resolves the name shown at the top of the card. Prefers the explicit
     * {@code settings.name()} over the raw file name.
     * <p>
     * Falls back to {@link Path#getFileName()} when no name was set.
     */
    private static String displayName(ExportDoneWindow.FinishedExportEntry entry, Path output) {
        String explicitName = entry.settings.name();
        if (explicitName != null) {
            return explicitName;
        }
        return output.getFileName().toString();
    }

    /**
     * Thumbnail well: 240x135 surface filled with the panel-deep palette, the thumbnail (or
     * a centred placeholder icon) drawn on top, and a border that highlights on hover.
     * Clicking opens the output; a tooltip is shown on hover.
     */
    private static void renderThumbnailWell(ExportDoneWindow.FinishedExportEntry entry, Path output) {
        float wellWidth = ReplayUI.scaleUi(THUMB_BOX_W);
        float wellHeight = ReplayUI.scaleUi(THUMB_BOX_H);
        float wellX0 = ImGui.getCursorScreenPosX();
        float wellY0 = ImGui.getCursorScreenPosY();
        float wellX1 = wellX0 + wellWidth;
        float wellY1 = wellY0 + wellHeight;
        float wellRounding = ReplayUI.scaleUi(3);

        ImDrawList drawList = ImGui.getWindowDrawList();
        // Fill goes first so the thumbnail and border draw over it.
        drawList.addRectFilled(wellX0, wellY0, wellX1, wellY1, ReplayUIPalette.PANEL_DEEP, wellRounding);

        // Clickable invisible button occupies the bbox so the whole well is the hover/click target.
        boolean clicked = ImGui.invisibleButton("##EdThumb", wellWidth, wellHeight);
        boolean hovered = ImGui.isItemHovered();

        NativeImage thumbnailImage = entry.thumbnail;
        if (thumbnailImage != null) {
            // Fitting works on the raw image size and the unscaled box, and UI scale is applied
            // afterwards. E.g. a 640x480 image gives 180x135, centred 30 px in at scale 1.
            ScaledSize thumbSize = ScaledSize.fitInside(thumbnailImage.getWidth(),
                    thumbnailImage.getHeight(), THUMB_BOX_W, THUMB_BOX_H);
            float thumbScaledWidth = ReplayUI.scaleUi(thumbSize.width());
            float thumbScaledHeight = ReplayUI.scaleUi(thumbSize.height());
            float thumbX = wellX0 + (wellWidth - thumbScaledWidth) / 2f;
            float thumbY = wellY0 + (wellHeight - thumbScaledHeight) / 2f;
            drawList.addImage(entry.getThumbnailTextureId(), thumbX, thumbY,
                    thumbX + thumbScaledWidth, thumbY + thumbScaledHeight);
        } else {
            // Centred placeholder glyph, centred the same way the thumbnail image is.
            String noIconLabel = ImGuiHelper.iconOrEmpty(GLYPH_PLAY_CIRCLE);
            // Nothing is drawn when iconOrEmpty yields an empty string.
            if (!noIconLabel.isEmpty()) {
                float centerFontSize = ImGui.getFontSize();
                float labelWidth = ImGui.calcTextSizeX(noIconLabel);
                // The font size stands in for the glyph height when centring vertically.
                drawList.addText(
                        wellX0 + (wellWidth - labelWidth) / 2f,
                        wellY0 + (wellHeight - centerFontSize) / 2f,
                        ReplayUIPalette.TEXT_MUTED, noIconLabel);
            }
        }
        // Border drawn on top so it always reads as a well frame.
        drawList.addRect(wellX0, wellY0, wellX1, wellY1, hovered ? ReplayUIPalette.DIVIDER : ReplayUIPalette.BORDER, wellRounding);

        if (clicked) {
            Util.getPlatform().openPath(output);
        }
        // The draw-list calls add no items, so this tooltip attaches to the invisible button and
        // shows over the whole well.
        ImGuiHelper.tooltip(I18n.get("flashreplay.export_done.thumbnail_note"));
    }

    /**
     * Metadata column on the right: file size, run time, validation, then the action row.
     * Returns the kicked-off upload status (when the user clicked upload this frame).
     */
    private static MedalTvUploading.UploadStatus renderMetadataColumn(
            ExportDoneWindow.FinishedExportEntry entry, Path output) {
        MedalTvUploading.UploadStatus kickedOff = null;
        ImGui.beginGroup();

        // The 70 px label column, in unscaled pixels; begin applies the UI scale.
        if (ReplayUIPropertyGrid.begin("##EdMeta", META_LABEL_COL)) {
            // Size row is skipped when the size is unknown.
            String sizeText = fileSizeLine(entry.fileSize);
            if (sizeText != null) {
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.export_done.label.size"),
                        () -> ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, sizeText));
            }
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export_done.label.run_time"),
                    () -> ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, durationLine(entry.duration)));
            // Validation row as a status badge, details on hover.
            ExportDoneValidationSummary validation = entry.validationSummary();
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export_done.label.validation"),
                    () -> ReplayUIStatusBadge.draw(validation.kind(), validation.label(),
                            validation.tooltipOrNull()));
            ReplayUIPropertyGrid.end();
        }

        kickedOff = renderActionRow(entry, output);

        ImGui.endGroup();
        return kickedOff;
    }

    /**
     * Action row: file variants offer "Open file" + "Open folder" buttons; folder variants
     * drop the file button. Each following button goes through
     * {@link ReplayUIButtons#sameLineIfFits}, so buttons wrap when the column is too narrow.
     */
    private static MedalTvUploading.UploadStatus renderActionRow(
            ExportDoneWindow.FinishedExportEntry entry, Path output) {
        MedalTvUploading.UploadStatus kickedOff = null;
        if (entry.outputIsFolder) {
            String openFolderLabel = label("flashreplay.open_folder", GLYPH_FOLDER_OPEN);
            if (ReplayUIButtons.secondaryButton(openFolderLabel)) {
                Util.getPlatform().openPath(output);
            }
            // Measured with the same label the upload button is drawn with.
            ReplayUIButtons.sameLineIfFits(uploadLabel());
            kickedOff = emitUploadControls(entry);
        } else {
            String openFileLabel = label("flashreplay.open_file", GLYPH_PLAY_ARROW);
            if (ReplayUIButtons.secondaryButton(openFileLabel)) {
                Util.getPlatform().openPath(output);
            }
            String openFolderLabel = label("flashreplay.open_folder", GLYPH_FOLDER_OPEN);
            ReplayUIButtons.sameLineIfFits(openFolderLabel);
            if (ReplayUIButtons.secondaryButton(openFolderLabel)) {
                // Unlike the folder variant, this opens the directory containing the file.
                Util.getPlatform().openPath(output.getParent());
            }
            ReplayUIButtons.sameLineIfFits(uploadLabel());
            kickedOff = emitUploadControls(entry);
        }
        return kickedOff;
    }

    /**
     * Localized upload button label - used both to measure the button for wrapping and as
     * the button's label, so the two can't drift apart.
     */
    private static String uploadLabel() {
        return label("flashreplay.export_done.upload_and_copy_link", GLYPH_CLOUD_UPLOAD);
    }

    /**
     * Builds an icon-prefixed button label, falling back to the bare text when the
     * icon font doesn't provide the requested codepoint.
     */
    private static String label(String textKey, String glyph) {
        String covered = ImGuiHelper.iconOrEmpty(glyph);
        String text = I18n.get(textKey);
        return ImGuiHelper.labelWithIcon(covered, text);
    }

    /**
     * Renders the upload button, or a disabled upload button with a tooltip when the
     * file can't be uploaded.
     */
    private static MedalTvUploading.UploadStatus emitUploadControls(ExportDoneWindow.FinishedExportEntry entry) {
        // Checked once per entry and cached, so later frames reuse the stored reason.
        if (!entry.checkedCanUpload) {
            entry.checkedCanUpload = true;
            entry.cannotUploadReason = MedalTvUploading.checkCanUpload(entry.settings);
        }
        ExportDoneUploadAction action = ExportDoneUploadAction.from(entry.cannotUploadReason);
        if (!action.visible()) {
            return null;
        }
        String label = uploadLabel();

        if (!action.enabled()) {
            ImGui.beginDisabled();
            ReplayUIButtons.primaryButton(label);
            ImGui.endDisabled();
            if (action.disabledTooltip() != null) {
                ImGuiHelper.tooltip(action.disabledTooltip(), ImGuiHoveredFlags.AllowWhenDisabled);
            }
            return null;
        }

        MedalTvUploading.UploadStatus kickedOff = null;
        if (ReplayUIButtons.primaryButton(label)) {
            // Re-checked at click time because the cached reason may be stale. A failure here
            // switches the button to disabled from the next frame.
            entry.cannotUploadReason = MedalTvUploading.checkCanUpload(entry.settings);
            if (entry.cannotUploadReason == null) {
                if (shouldStartFreshUpload(entry.completedUpload)) {
                    entry.completedUpload = MedalTvUploading.upload(entry.settings);
                }
                // Returned even on a repeat click, so the caller gets the existing upload.
                kickedOff = entry.completedUpload;
            }
        }
        // Only the enabled button gets this tooltip; the disabled one uses its reason text.
        ImGuiHelper.tooltip(I18n.get("flashreplay.export_done.upload_tooltip"));
        return kickedOff;
    }

    /**
     * Starts a new upload when there is none, it was cancelled, or it finished without a share
     * URL. An in-flight or successful upload is reused.
     */
    private static boolean shouldStartFreshUpload(@Nullable MedalTvUploading.UploadStatus cached) {
        if (cached == null || cached.shouldCancel) {
            return true;
        }
        if (!cached.finished) {
            return false;
        }
        return cached.shareUrl == null;
    }

    /** Trims {@code text} until its rendered width fits {@code maxWidth}, appending an ellipsis. */
    private static String ellipsize(String text, float maxWidth) {
        // A non-positive width returns the full text instead of a bare ellipsis.
        if (maxWidth <= 0f || ImGui.calcTextSizeX(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "\u2026";
        float ellipsisWidth = ImGui.calcTextSizeX(ellipsis);
        int lo = 0;
        int hi = text.length();
        // Binary search the largest prefix that, when joined with the ellipsis, still fits.
        while (lo < hi) {
            // Rounding mid up guarantees lo moves; a rounded-down mid would loop forever once hi
            // == lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (ImGui.calcTextSizeX(text.substring(0, mid)) + ellipsisWidth <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // lo can be 0, giving just the ellipsis.
        return text.substring(0, lo) + ellipsis;
    }

    /**
     * Formats {@code durationSeconds} via the {@code flashreplay.export_done.duration}
     * translation. The seconds value is truncated to whole seconds.
     */
    private static String durationLine(double durationSeconds) {
        // Truncates rather than rounds, e.g. 59.9 s shows as 59 s.
        String hms = Utils.timeInSecondsToString((int) durationSeconds);
        return I18n.get("flashreplay.export_done.duration", hms);
    }

    /**
     * Returns the localized size grid value, or {@code null} when the size is not
     * positive so the caller skips the row.
     */
    @Nullable
    private static String fileSizeLine(long fileSize) {
        // Zero and negative sizes both count as unknown.
        if (fileSize <= 0L) {
            return null;
        }
        return I18n.get("flashreplay.export_done.size", FileSizeLabel.describe(fileSize));
    }

    /**
     * {@code width x height} pair for the thumbnail image inside its well, in unscaled
     * UI pixels.
     *
     * @param width  scaled-down source-image width
     * @param height scaled-down source-image height
     */
    record ScaledSize(int width, int height) {

        /**
         * Fits the content inside the {@code (boxWidth, boxHeight)} box keeping its aspect
         * ratio: pins the width when the content is proportionally wider, the height
         * otherwise. The other edge is truncated to whole pixels.
         */
        static ScaledSize fitInside(int contentWidth, int contentHeight, int boxWidth, int boxHeight) {
            // Compares aspect ratios by cross-multiplying in long, avoiding division and int
            // overflow. 1920x1080 gives 259200 on both sides, so the height is pinned and the
            // image fills the box at 240x135.
            boolean fitWidth = (long) contentWidth * boxHeight
                    > (long) boxWidth * contentHeight;
            if (fitWidth) {
                // Thumbnail wider than box: lock to box width, scale height by the same factor.
                return new ScaledSize(boxWidth, scaleProportionally(boxWidth, contentHeight, contentWidth));
            }
            return new ScaledSize(scaleProportionally(boxHeight, contentWidth, contentHeight), boxHeight);
        }

        /** Truncated {@code (edge * numer) / denom} in {@code int} space. */
        private static int scaleProportionally(int edge, int numer, int denom) {
            // Multiplying before dividing keeps precision, e.g. 240 * 1000 / 1920 = 125 for a
            // 1920x1000 image.
            return edge * numer / denom;
        }
    }

    /**
     * Renders a byte count as a localized value on a bytes / kilobytes / megabytes ladder.
     */
    static final class FileSizeLabel {
        /** Decimal unit step: 1 KB is 1000 bytes. */
        private static final long STEP = 1000L;
        /**
         * The number of divisions by STEP indexes this array.
         */
        private static final String[] UNIT_KEYS = {
                "flashreplay.bytes", "flashreplay.kilobytes", "flashreplay.megabytes"
        };

        private FileSizeLabel() { }

        /** Returns the localized number with its unit, e.g. {@code "142 MB"}. */
        static String describe(long rawBytes) {
            long remaining = rawBytes;
            int unitIndex = 0;
            int lastUnitIndex = UNIT_KEYS.length - 1;
            // Stops at megabytes, so 5,000,000,000 bytes shows as 5000 MB. Each step truncates:
            // 1,999,999 bytes shows as 1 MB.
            while (unitIndex < lastUnitIndex && remaining >= STEP) {
                remaining /= STEP;
                unitIndex++;
            }
            // Uses the default locale's grouping, e.g. "5,000" in English locales.
            String number = NumberFormat.getInstance().format(remaining);
            return I18n.get(UNIT_KEYS[unitIndex], number);
        }
    }
}
