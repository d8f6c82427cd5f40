/*
 * Shows a modal that helps the user get a usable FFmpeg executable. Other code calls requestOpen
 * with an optional detail message, and the next render call opens the popup and draws it every
 * frame until it is closed. From the modal the user can pick an executable through an async file
 * dialog, open the FFmpeg download page, retry resolution through FfmpegCliProvisioner, or cancel.
 * Picking a file stores the path in the config, saves it, and asks the provisioner to check
 * readiness again. Two static fields hold the shared state, so there is only one pending request
 * and one detail message at a time.
 */
package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.exporting.AsyncFileDialogs;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCond;

import java.net.URI;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Util;

/**
 * Manual FFmpeg setup modal.
 */
public final class FfmpegSetupPopup {
	/**
	 * The "###" prefix makes ImGui use only the text after it as the ID, so the popup keeps one
	 * identity however it is labelled.
	 */
	private static final String POPUP_ID = "###FfmpegSetupPopup";
	private static final String OFFICIAL_FFMPEG_DOWNLOAD = "https://ffmpeg.org/download.html";

	private static final int MODAL_WIDTH = 520;
	private static final int MODAL_FLAGS = 320;

	/**
	 * Set by requestOpen and consumed by render, so the ImGui openPopup call happens inside a
	 * frame and callers do not need to be in one.
	 */
	private static boolean openRequested = false;
	private static String lastDetail = "";

	private FfmpegSetupPopup() {
	}

	public static void requestOpen(String detail) {
		// Null becomes "" so that render's isBlank check never sees null.
		lastDetail = detail == null ? "" : detail;
		openRequested = true;
	}

	public static void render() {
		if (openRequested) {
			ImGui.openPopup(POPUP_ID);
			// Cleared right after opening; otherwise the popup would be reopened every frame, even
			// after the user closes it.
			openRequested = false;
		}

		// Appearing applies the width only when the popup first shows, so a user resize is kept. A
		// height of 0 lets ImGui fit the height to the content.
		ImGui.setNextWindowSize(ReplayUI.scaleUi(MODAL_WIDTH), 0, ImGuiCond.Appearing);
		// Returns early when the modal isn't open, so endPopup is only reached after a successful
		// begin.
		if (!ImGuiHelper.beginPopupModal(POPUP_ID, MODAL_FLAGS)) {
			return;
		}

		ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.ffmpeg_setup.title"));
		ImGui.spacing();

		// Wraps text 40 units inside the modal width (520 - 40 = 480 before UI scaling), which
		// leaves room for the window padding.
		ImGui.pushTextWrapPos(ReplayUI.scaleUi(MODAL_WIDTH - 40));
		ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, I18n.get("flashreplay.ffmpeg_setup.body"));
		if (!lastDetail.isBlank()) {
			ImGui.spacing();
			ImGui.textColored(ReplayUIPalette.TEXT_MUTED, lastDetail);
		}
		ImGui.popTextWrapPos();

		ImGui.spacing();
		if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.ffmpeg_setup.choose"))) {
			chooseExecutable();
		}
		ImGui.sameLine();
		if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.ffmpeg_setup.install_help"))) {
			openOfficialInstallPage();
		}
		if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.ffmpeg_setup.retry"))) {
			retryResolve();
			// The popup closes at once; if the retry fails, it reappears only through another
			// requestOpen.
			ImGui.closeCurrentPopup();
		}
		ImGui.sameLine();
		if (ReplayUIButtons.ghost(I18n.get("gui.cancel"))) {
			ImGui.closeCurrentPopup();
		}

		ImGui.endPopup();
	}

	private static void chooseExecutable() {
		String defaultPath = defaultDialogPath();
		// Errors from the dialog, or thrown while applying the chosen path, reach exceptionally
		// and are logged rather than propagated.
		AsyncFileDialogs.openFileDialog(defaultPath, "FFmpeg")
				.thenAccept(FfmpegSetupPopup::applyChosenExecutable)
				.exceptionally(t -> {
					FlashReplay.LOGGER.error("FFmpeg executable picker failed", t);
					return null;
				});
	}

	/**
	 * The dialog starts in the configured executable's folder, then falls back to the game
	 * directory, then to "".
	 */
	private static String defaultDialogPath() {
		FlashReplayConfigV1 config = FlashReplay.getConfig();
		String configured = config != null && config.exporting != null ? config.exporting.ffmpegCliPath : "";
		if (configured != null && !configured.isBlank()) {
			Path configuredPath = Path.of(configured);
			Path parent = configuredPath.getParent();
			if (parent != null) {
				return parent.toString();
			}
		}
		Minecraft mc = Minecraft.getInstance();
		return mc != null && mc.gameDirectory != null ? mc.gameDirectory.toPath().toString() : "";
	}

	private static void applyChosenExecutable(String chosen) {
		// A cancelled or empty selection leaves the config and the provisioner untouched.
		if (chosen == null || chosen.isBlank()) return;

		FlashReplayConfigV1 config = FlashReplay.getConfig();
		if (config != null && config.exporting != null) {
			config.exporting.ffmpegCliPath = chosen;
			config.saveToDefaultFolder();
		}

		FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
		// The provisioner is updated even when no config could be saved, so the choice still
		// applies for this session.
		if (provisioner != null) {
			provisioner.updateConfiguredPath(chosen);
			provisioner.ensureReadyAsync();
		}
		ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.ffmpeg_setup.selected"));
	}

	private static void retryResolve() {
		FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
		if (provisioner != null) provisioner.ensureReadyAsync();
		ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.ffmpeg_setup.locating"));
	}

	private static void openOfficialInstallPage() {
		// Any failure to launch the browser is only logged, so it never escapes into the render
		// loop.
		try {
			Util.getPlatform().openUri(URI.create(OFFICIAL_FFMPEG_DOWNLOAD));
		} catch (Exception e) {
			FlashReplay.LOGGER.warn("Unable to open official FFmpeg install page", e);
		}
	}
}
