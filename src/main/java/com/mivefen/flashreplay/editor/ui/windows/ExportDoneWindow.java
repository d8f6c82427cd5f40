package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.MedalTvUploading;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mojang.blaze3d.platform.NativeImage;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.type.ImBoolean;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Lists the exports finished in this session as cards (newest first) and shows the Medal.tv
 * upload progress of the card whose upload was started. Closing the window forgets the cards.
 */
public final class ExportDoneWindow {
	private ExportDoneWindow() {}

	private static final ImBoolean OPEN = new ImBoolean(false);
	private static final List<FinishedExportEntry> ENTRIES = new ArrayList<>();
	/** Entries dropped last frame; their textures are freed before the next frame draws. */
	private static final List<FinishedExportEntry> PENDING_RELEASE = new ArrayList<>();
	private static @Nullable FinishedExportEntry uploadingEntry;

	/** One finished export as the window shows it. */
	public static final class FinishedExportEntry {
		final ExportSettings settings;
		/** Shown in the thumbnail well; owned by the entry. */
		final @Nullable NativeImage thumbnail;
		final long fileSize;
		/** Run time of the output in seconds. */
		final double duration;
		final boolean outputIsFolder;
		private final @Nullable ExportDeliverable deliverable;
		boolean checkedCanUpload;
		MedalTvUploading.@Nullable CannotUploadReason cannotUploadReason;
		MedalTvUploading.@Nullable UploadStatus completedUpload;
		private int thumbnailTextureId = -1;
		private @Nullable ExportDoneValidationSummary validationSummary;

		public FinishedExportEntry(ExportSettings settings, @Nullable NativeImage thumbnail, long fileSize, double duration,
			boolean outputIsFolder, @Nullable ExportDeliverable deliverable) {
			this.settings = settings;
			this.thumbnail = thumbnail;
			this.fileSize = fileSize;
			this.duration = duration;
			this.outputIsFolder = outputIsFolder;
			this.deliverable = deliverable;
		}

		/** The thumbnail as a GL texture, uploaded on first use from the render thread. */
		int getThumbnailTextureId() {
			if (thumbnailTextureId < 0 && thumbnail != null) {
				thumbnailTextureId = uploadTexture(thumbnail);
			}
			return thumbnailTextureId;
		}

		/** Badge of the deliverable's QC report; a missing deliverable reads as catalog unavailable. */
		ExportDoneValidationSummary validationSummary() {
			if (validationSummary == null) validationSummary = ExportDoneValidationSummary.from(deliverable);
			return validationSummary;
		}

		private void release() {
			if (thumbnailTextureId > 0) GL11.glDeleteTextures(thumbnailTextureId);
			thumbnailTextureId = -1;
			if (thumbnail != null) thumbnail.close();
		}
	}

	/** Adds a finished export at the top of the list and opens the window. */
	public static void addFinishedExport(FinishedExportEntry entry) {
		ENTRIES.addFirst(entry);
		OPEN.set(true);
	}

	public static ImBoolean open() {
		return OPEN;
	}

	public static void render() {
		for (FinishedExportEntry entry : PENDING_RELEASE) entry.release();
		PENDING_RELEASE.clear();
		if (!OPEN.get() || ENTRIES.isEmpty()) return;

		ImGui.setNextWindowSize(ReplayUI.scaleUi(560), ReplayUI.scaleUi(420), ImGuiCond.FirstUseEver);
		if (ImGui.begin(I18n.get("flashreplay.export_done.title") + "###ExportDone", OPEN)) {
			for (int i = 0; i < ENTRIES.size(); i++) {
				FinishedExportEntry entry = ENTRIES.get(i);
				ImGui.pushID(i);
				MedalTvUploading.UploadStatus kickedOff = ExportDoneEntryRenderer.render(entry);
				ImGui.popID();
				if (kickedOff != null) uploadingEntry = entry;
				ImGui.spacing();
			}
		}
		ImGui.end();

		if (uploadingEntry != null && uploadingEntry.completedUpload != null) {
			String title = uploadingEntry.settings.name() != null ? uploadingEntry.settings.name()
				: String.valueOf(uploadingEntry.settings.output().getFileName());
			// The modal reports true once it was dismissed or the upload aborted.
			if (ExportDoneUploadProgress.render(uploadingEntry.completedUpload, title)) uploadingEntry = null;
		}

		if (!OPEN.get()) {
			PENDING_RELEASE.addAll(ENTRIES);
			ENTRIES.clear();
			uploadingEntry = null;
		}
	}

	private static int uploadTexture(NativeImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = image.getPixel(x, y);
				pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
			}
		}
		pixels.flip();
		int id = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		return id;
	}
}
