package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.combo_options.VideoContainer;

import java.util.Arrays;

/**
 * What the Start Export modal captures: a video file, a PNG frame sequence, one still frame, or a
 * batch of stills.
 */
enum StartExportCaptureMode {
	VIDEO,
	PNG_SEQUENCE,
	SINGLE_FRAME,
	BATCH_STILLS;

	/** Video and PNG sequences go through the output container; stills are written directly. */
	boolean usesOutputFormat() {
		return this == VIDEO || this == PNG_SEQUENCE;
	}

	/** Only a video carries an audio track. */
	boolean supportsAudio() {
		return this == VIDEO;
	}

	/** The mode the modal opens in, from the batch-stills flag and the configured container. */
	static StartExportCaptureMode initialMode(boolean batchStills, VideoContainer container) {
		if (batchStills) return BATCH_STILLS;
		return container == VideoContainer.PNG_SEQUENCE ? PNG_SEQUENCE : VIDEO;
	}

	/**
	 * The container after switching to {@code mode}: PNG sequences use the PNG container, video
	 * leaves it for the first available video container, and stills keep the current one.
	 */
	static VideoContainer containerAfterSwitch(StartExportCaptureMode mode, VideoContainer current, VideoContainer[] available) {
		return switch (mode) {
			case PNG_SEQUENCE -> VideoContainer.PNG_SEQUENCE;
			case VIDEO -> {
				VideoContainer[] videoContainers = StartExportWindow.withoutPngSequence(available == null ? new VideoContainer[0] : available);
				if (current != null && current != VideoContainer.PNG_SEQUENCE && Arrays.asList(videoContainers).contains(current)) {
					yield current;
				}
				// With no video container available the container is cleared; the modal then reports
				// that no supported container was found.
				yield videoContainers.length > 0 ? videoContainers[0] : null;
			}
			case SINGLE_FRAME, BATCH_STILLS -> current;
		};
	}
}
