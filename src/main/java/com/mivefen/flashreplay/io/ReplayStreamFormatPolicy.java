package com.mivefen.flashreplay.io;

/**
 * Owns the replay stream-format compatibility boundaries shared between
 * recording and playback.
 */
public final class ReplayStreamFormatPolicy {
	/**
	 * Stream version currently emitted by FlashReplay recordings.
	 */
	public static final int CURRENT_STREAM_FORMAT_VERSION = 1;

	/**
	 * First stream version that frames each packet body with its action version.
	 */
	public static final int MIN_PER_ACTION_VERSION_STREAM_FORMAT = 2;

	private ReplayStreamFormatPolicy() {
	}

	/**
	 * Whether this stream format stores per-action version ahead of each body.
	 */
	public static boolean supportsPerActionVersionFrames(int streamFormatVersion) {
		// With the current version 1 this is false, so current streams carry only [action id][body
		// size][body].
		return streamFormatVersion >= MIN_PER_ACTION_VERSION_STREAM_FORMAT;
	}

	/**
	 * Requires per-action version framing before replay uses external frame versions.
	 */
	public static void requirePerActionVersionFrameSupport(int streamFormatVersion) {
		// Throws for every stream written at CURRENT_STREAM_FORMAT_VERSION, since 1 is below 2.
		if (!supportsPerActionVersionFrames(streamFormatVersion)) {
			throw new IllegalStateException(
					"Per-action version frame support requires replay stream format v"
							+ MIN_PER_ACTION_VERSION_STREAM_FORMAT
							+ " or newer; current v"
							+ streamFormatVersion
							+ " uses [action id][body size][body]");
		}
	}
}
