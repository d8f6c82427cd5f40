/*
 * Draws the Medal.tv upload modal for one frame from an upload status object and reports whether
 * the modal closed. Each render call builds a fresh instance holding the current time and title,
 * and classify turns the raw status fields into a ModalView without touching ImGui. renderInternal
 * opens the popup, and layout paints the header, bar, phase-specific section and footer. The
 * footer's button outcome decides whether the popup closes and whether the upload's cancel flag is
 * set. All drawing, clipboard and browser access goes through small interfaces, with live
 * implementations backed by ImGui and Minecraft.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.MedalTvUploading;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImVec2;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Modal that shows Medal.tv upload progress under Export Done and the share link once the upload completes.
 * <p>
 * Pure state machine is in {@link #classify}; layout splits into bar / diagnostics / link helpers.
 */
final class ExportDoneUploadProgress {
	private static final int TRACK_WIDTH = 420;
	private static final int TRACK_HEIGHT = 12;
	private static final int TRACK_RADIUS = 6;
	private static final int MODAL_WIDTH = 420;
	private static final int SECTION_GAP = 10;
	private static final int COMPLETE_PERCENT = 100;

	private static final String GLYPH_CLOUD_UPLOAD = "\ue88e";
	private static final String GLYPH_CHECK_CIRCLE = "\ue86c";
	private static final String GLYPH_ERROR = "\ue000";
	private static final String GLYPH_CONTENT_COPY = "\ue14d";
	private static final String GLYPH_CHECK = "\ue5ca";
	private static final String GLYPH_CLOSE = "\ue5cd";

	private static final long CANCEL_GRACE_MILLIS = 5_000;

	private final ImGuiPopups popups;
	private final Clipboard clipboard;
	private final Browser browser;
	/**
	 * Taken once per instance, so every elapsed-time check in a frame uses the same timestamp.
	 */
	private final long nowMillis;
	private final String title;

	private ExportDoneUploadProgress(ImGuiPopups popups, Clipboard clipboard, Browser browser,
									 long nowMillis, String title) {
		this.popups = popups;
		this.clipboard = clipboard;
		this.browser = browser;
		this.nowMillis = nowMillis;
		this.title = title;
	}

	enum Phase {RUNNING, FAILED, SUCCEEDED}

	/**
	 * Everything the layout needs, precomputed: barFraction is clamped to 0..1, throwableText is
	 * the throwable's toString, and offerCancel decides whether the Cancel button appears.
	 */
	record ModalView(Phase phase,
						 float barFraction,
						 @Nullable String errorMessage,
						 @Nullable String throwableText,
						 boolean doneReady,
						 boolean offerCancel) {
		boolean failed() {
			return phase == Phase.FAILED;
		}
	}

	/**
	 * Pure classification of {@link MedalTvUploading.UploadStatus} into something {@link #render(MedalTvUploading.UploadStatus)} can paint.
	 * No ImGui or I18n - safe to unit-test headless.
	 * {@code doneReady} tracks {@code finished} alone.
	 */
	static ModalView classify(int progressPercentage,
								  boolean finished,
								  @Nullable String errorMessage,
								  @Nullable Throwable throwable,
								  long startTimeMillis,
								  long nowMillis) {
		// An error is any non-null message or throwable; it is checked before completion, so an
		// upload at 100% that carries an error still classifies as FAILED.
		String throwableText = throwable == null ? null : throwable.toString();
		boolean broken = errorMessage != null || throwableText != null;
		boolean complete = progressPercentage >= COMPLETE_PERCENT;

		Phase phase;
		if (broken) phase = Phase.FAILED;
		else if (complete) phase = Phase.SUCCEEDED;
		else phase = Phase.RUNNING;

		// Cancel is offered on failure or once an unfinished upload passes the grace period. For
		// example, progress 40, not finished, no errors, start 0 and now 6000 gives RUNNING, a bar
		// fraction of 0.4, doneReady false, and offerCancel true because 6000 exceeds 5000.
		boolean ranTooLong = !finished && elapsedMillis(startTimeMillis, nowMillis) > CANCEL_GRACE_MILLIS;
		boolean offerCancel = phase == Phase.FAILED || ranTooLong;

		return new ModalView(phase, fillFraction(progressPercentage), errorMessage, throwableText,
				finished, offerCancel);
	}

	/**
	 * Returns the absolute difference, so a now earlier than start still counts by distance: start
	 * 10000 and now 4000 gives 6000.
	 */
	private static long elapsedMillis(long startMillis, long nowMillis) {
		long delta = nowMillis - startMillis;
		return delta < 0 ? -delta : delta;
	}

	/**
	 * Clamps the percentage into 0..1 before dividing: 55 gives 0.55, -5 gives 0, 130 gives 1.
	 */
	private static float fillFraction(int percentage) {
		if (percentage <= 0) return 0f;
		if (percentage >= COMPLETE_PERCENT) return 1f;
		return percentage / (float) COMPLETE_PERCENT;
	}

	/**
	 * Footer result: STAY keeps the modal open, DISMISS closes it, and ABORT closes it and
	 * requests cancellation.
	 */
	private enum Outcome {STAY, DISMISS, ABORT}

	/**
	 * Subset of {@code ImGui} used while the modal renders; swappable so the layout helpers can run without a GL context.
	 */
	interface ImGuiPopups {
		void open(String id);

		void setNextWidth(float width);

		boolean beginModal(String title, int flags);

		void endPopup();

		void closeCurrent();

		ImVec2 cursorScreenPos();

		float contentAvailX();

		void reserve(float width, float height);

		void sameLine();

		float buttonWidth(String label);

		void fillRect(float x0, float y0, float x1, float y1, int colour, float rounding);

		void strokeRect(float x0, float y0, float x1, float y1, int colour, float rounding);

		void text(String s);

		void mutedText(String s);

		void statusText(int colour, String s);

		void accentText(String s);

		void errorText(String s);

		boolean lastItemClicked();

		void beginDisabled();

		void endDisabled();
	}

	interface Clipboard {
		@Nullable String read();

		void write(String value);
	}

	interface Browser {
		void open(URI uri);
	}

	/**
	 * Convenience overload that uses an empty title.
	 */
	static boolean render(MedalTvUploading.UploadStatus upload) {
		return render(upload, "");
	}

	static boolean render(MedalTvUploading.UploadStatus upload, String title) {
		return new ExportDoneUploadProgress(
				new LiveImGuiPopups(), new LiveClipboard(), new LiveBrowser(),
				System.currentTimeMillis(), title == null ? "" : title
		).renderInternal(upload);
	}

	/**
	 * Returns false when beginModal reports the popup is not showing. Otherwise it returns true
	 * only when a footer button closed the modal this frame.
	 */
	boolean renderInternal(MedalTvUploading.UploadStatus upload) {
		ModalView view = classify(
				upload.progressPercentage, upload.finished, upload.errorMessage, upload.throwable,
				upload.startTime, nowMillis);
		popups.open(POPUP_ID);
		popups.setNextWidth(ReplayUI.scaleUi(MODAL_WIDTH));

		String windowTitle = I18n.get("flashreplay.export_done.uploading_clip", title);
		// Text after the ### marker is the ImGui ID, so the visible title can change with language
		// or clip name while still matching the ID opened above.
		if (!popups.beginModal(windowTitle + POPUP_ID, MODAL_FLAGS)) return false;
		Outcome outcome;
		// endPopup sits in finally because every successful beginModal must be paired with it,
		// even if layout throws; closeCurrent has to run before that end call.
		try {
			outcome = layout(view, upload);
			if (outcome != Outcome.STAY) popups.closeCurrent();
		} finally {
			popups.endPopup();
		}
		// The cancel request is written only after the popup frame is closed, and only for ABORT.
		if (outcome == Outcome.ABORT) upload.shouldCancel = true;
		return outcome != Outcome.STAY;
	}

	private Outcome layout(ModalView view, MedalTvUploading.UploadStatus upload) {
		String cloud = ImGuiHelper.iconOrEmpty(GLYPH_CLOUD_UPLOAD);
		String head = I18n.get("flashreplay.export_done.uploading_clip", title);
		popups.text(ImGuiHelper.labelWithIcon(cloud, head));
		gap();
		paintBar(view);
		// Only one section follows the bar: a percentage caption while running, error lines on
		// failure, or the share link on success.
		switch (view.phase()) {
			case RUNNING -> paintRunningCaption(view);
			case FAILED -> paintDiagnostics(view);
			case SUCCEEDED -> {
				gap();
				paintShareLink(upload.shareUrl);
			}
		}
		gap();
		return footer(view);
	}

	/**
	 * Done is hidden on failure, and Cancel appears only when offerCancel is true. If both are
	 * pressed in one frame, Done wins and the upload is not cancelled.
	 */
	private Outcome footer(ModalView view) {
		boolean showCancel = view.offerCancel();
		boolean showDone = !view.failed();

		rightAlignFooter(showCancel, showDone);

		boolean cancelPressed = false;
		if (showCancel) {
			cancelPressed = cancelButton();
			// Keeps Done on the same row as Cancel when it fits.
			if (showDone) ReplayUIButtons.sameLineIfFits(doneLabel());
		}
		boolean donePressed = false;
		if (showDone) donePressed = doneButton(view.doneReady());

		if (donePressed) return Outcome.DISMISS;
		if (cancelPressed) return Outcome.ABORT;
		return Outcome.STAY;
	}

	/**
	 * Pads left so the visible button sequence sits flush against the right edge of the modal.
	 */
	private void rightAlignFooter(boolean showCancel, boolean showDone) {
		// Sums the widths of the visible buttons. For example, with avail 400, Cancel 80, spacing
		// 6 and Done 70, the group is 156, so a 244-wide spacer is reserved before the buttons.
		// When the group is as wide as the space or wider, no spacer is added.
		float groupWidth = 0f;
		float spacing = ReplayUI.scaleUi(6);
		if (showCancel) groupWidth += popups.buttonWidth(cancelLabel());
		if (showDone) {
			if (showCancel) groupWidth += spacing;
			groupWidth += popups.buttonWidth(doneLabel());
		}
		float avail = popups.contentAvailX();
		if (avail > groupWidth) {
			popups.reserve(avail - groupWidth, 0f);
			popups.sameLine();
		}
	}

	private void paintBar(ModalView view) {
		float avail = popups.contentAvailX();
		// Falls back to the scaled default width when the region reports almost no room.
		float trackWidth = avail > 1.0f ? avail : ReplayUI.scaleUi(TRACK_WIDTH);
		float trackHeight = ReplayUI.scaleUi(TRACK_HEIGHT);
		float rounding = ReplayUI.scaleUi(TRACK_RADIUS);
		var origin = popups.cursorScreenPos();
		// The space is reserved after the origin is captured, so later widgets flow below the bar
		// while the rectangles are drawn at the saved origin.
		popups.reserve(trackWidth, trackHeight);

		float left = origin.x;
		float top = origin.y;
		float right = left + trackWidth;
		float bottom = top + trackHeight;

		int fillColor = view.failed() ? ReplayUIPalette.STATUS_ERROR : ReplayUIPalette.STATUS_WARNING;
		// Draw order matters: the track background first, then the fill, then the outline on top.
		// A zero fraction skips the fill, because fillRight equals left.
		popups.fillRect(left, top, right, bottom, ReplayUIPalette.PANEL_DEEP, rounding);
		float fillRight = left + trackWidth * view.barFraction();
		if (fillRight > left) popups.fillRect(left, top, fillRight, bottom, fillColor, rounding);
		popups.strokeRect(left, top, right, bottom, ReplayUIPalette.BORDER, rounding);
	}

	private void paintRunningCaption(ModalView view) {
		// Converts the clamped fraction back to a whole percent, so a raw -5 shows 0.
		int percent = Math.round(view.barFraction() * 100f);
		popups.mutedText(I18n.get("flashreplay.export_done.uploading_progress", percent));
	}

	private void paintDiagnostics(ModalView view) {
		gap();
		String glyph = ImGuiHelper.iconOrEmpty(GLYPH_ERROR);
		String headline = I18n.get("flashreplay.export_done.upload_failed");
		popups.statusText(ReplayUIPalette.STATUS_ERROR, ImGuiHelper.labelWithIcon(glyph, headline));
		if (view.errorMessage() != null) popups.errorText(view.errorMessage());
		if (view.throwableText() != null) popups.errorText(view.throwableText());
	}

	private void paintShareLink(URI shareUrl) {
		String shareUrlStr = shareUrl.toString();
		String glyph = ImGuiHelper.iconOrEmpty(GLYPH_CHECK_CIRCLE);
		String notice = I18n.get("flashreplay.export_done.unlisted_notice");
		popups.statusText(ReplayUIPalette.STATUS_READY, ImGuiHelper.labelWithIcon(glyph, notice));
		popups.accentText(shareUrlStr);
		// Clicking the URL text opens it through the browser abstraction.
		if (popups.lastItemClicked()) browser.open(shareUrl);

		String copyGlyph = ImGuiHelper.iconOrEmpty(GLYPH_CONTENT_COPY);
		// The clipboard is read every frame. While it already holds the URL, the button shows the
		// copied label and its click is ignored.
		if (shareUrlStr.equals(clipboard.read())) {
			ReplayUIButtons.secondaryButton(ImGuiHelper.labelWithIcon(copyGlyph, I18n.get("flashreplay.export_done.copied")));
		} else if (ReplayUIButtons.secondaryButton(
				ImGuiHelper.labelWithIcon(copyGlyph, I18n.get("flashreplay.export_done.copy_to_clipboard")))) {
			clipboard.write(shareUrlStr);
		}
	}

	private String doneLabel() {
		return ImGuiHelper.labelWithIcon(ImGuiHelper.iconOrEmpty(GLYPH_CHECK), I18n.get("flashreplay.done"));
	}

	private String cancelLabel() {
		return ImGuiHelper.labelWithIcon(ImGuiHelper.iconOrEmpty(GLYPH_CLOSE), I18n.get("flashreplay.cancel"));
	}

	/**
	 * A disabled Done button is still drawn so the layout stays stable; its result is discarded.
	 * The tooltip uses AllowWhenDisabled so hovering it still explains why it is unavailable.
	 */
	private boolean doneButton(boolean enabled) {
		String label = doneLabel();
		if (enabled) return ReplayUIButtons.primaryButton(label);
		popups.beginDisabled();
		ReplayUIButtons.primaryButton(label);
		popups.endDisabled();
		ImGuiHelper.tooltip(I18n.get("flashreplay.export_done.done_disabled"), ImGuiHoveredFlags.AllowWhenDisabled);
		return false;
	}

	private boolean cancelButton() {
		return ReplayUIButtons.secondaryButton(cancelLabel());
	}

	private void gap() {
		popups.reserve(0f, SECTION_GAP);
	}

	private static final String POPUP_ID = "###UploadingToMedal";

	private static final int MODAL_FLAGS = 524608;

	private static final class LiveImGuiPopups implements ImGuiPopups {
		@Override public void open(String id) {ImGui.openPopup(id);}

		@Override public void setNextWidth(float width) {
			// Width applies when the window appears; a height of 0 lets ImGui auto-fit that axis.
			ImGui.setNextWindowSize(width, 0, ImGuiCond.Appearing);
		}

		@Override public boolean beginModal(String title, int flags) {
			return ImGui.beginPopupModal(title, flags);
		}

		@Override public void endPopup() {ImGui.endPopup();}

		@Override public void closeCurrent() {ImGui.closeCurrentPopup();}

		@Override public ImVec2 cursorScreenPos() {return ImGui.getCursorScreenPos();}

		@Override public float contentAvailX() {return ImGui.getContentRegionAvailX();}

		@Override public void reserve(float width, float height) {ImGui.dummy(width, height);}

		@Override public void sameLine() {ImGui.sameLine();}

		@Override public float buttonWidth(String label) {
			// Matches the natural width of an unsized ImGui button: label width plus frame padding
			// on both sides.
			return ImGuiHelper.calcTextWidth(label) + ImGui.getStyle().getFramePaddingX() * 2f;
		}

		@Override public void fillRect(float x0, float y0, float x1, float y1, int colour, float rounding) {
			ImGui.getWindowDrawList().addRectFilled(x0, y0, x1, y1, colour, rounding);
		}

		@Override public void strokeRect(float x0, float y0, float x1, float y1, int colour, float rounding) {
			ImGui.getWindowDrawList().addRect(x0, y0, x1, y1, colour, rounding);
		}

		@Override public void text(String s) {ImGui.textUnformatted(s);}

		@Override public void mutedText(String s) {ImGui.textColored(ReplayUIPalette.TEXT_MUTED, s);}

		@Override public void statusText(int colour, String s) {ImGui.textColored(colour, s);}

		@Override public void accentText(String s) {ImGui.textColored(ReplayUIPalette.STATUS_INFO, s);}

		@Override public void errorText(String s) {ImGui.textColored(ReplayUIPalette.STATUS_ERROR, s);}

		@Override public boolean lastItemClicked() {return ImGui.isItemClicked();}

		@Override public void beginDisabled() {ImGui.beginDisabled();}

		@Override public void endDisabled() {ImGui.endDisabled();}
	}

	private static final class LiveClipboard implements Clipboard {
		@Override public @Nullable String read() {
			// Any failure reads as an empty string, which never equals the URL, so the copy button
			// stays clickable.
			try {return Minecraft.getInstance().keyboardHandler.getClipboard();}
			catch (Throwable t) {return "";}
		}

		@Override public void write(String value) {Minecraft.getInstance().keyboardHandler.setClipboard(value);}
	}

	private static final class LiveBrowser implements Browser {
		@Override public void open(URI uri) {
			// Failures to open the URI are swallowed, so a click may do nothing.
			try {Util.getPlatform().openUri(uri);} catch (Exception ignored) {}
		}
	}
}
