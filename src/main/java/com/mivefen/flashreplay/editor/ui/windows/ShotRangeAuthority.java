package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;

import org.jetbrains.annotations.Nullable;

/**
 * The one place the active shot's source range is read and written from the editor windows: the
 * timeline ruler, the start-export range and the cinematic project's director tools all go
 * through it, so they agree on the range and on how a rejected range is reported.
 */
final class ShotRangeAuthority {
	private ShotRangeAuthority() {}

	/** {start, end} of the active shot, or null without a cinematic editor or active shot. */
	static int @Nullable [] activeRange(@Nullable CinematicRuntimeEditor editor) {
		if (editor == null) return null;
		CinematicShot shot;
		try {
			shot = editor.activeShot();
		} catch (IllegalStateException e) {
			// The project names an active shot that no longer exists.
			return null;
		}
		if (shot == null) return null;
		return new int[]{shot.sourceStartTick, shot.sourceEndTick};
	}

	/** "Set Start" at the cursor, keeping the shot's end. */
	static CinematicDirectorActions.ShotRange startAtCursor(CinematicShot shot, int cursorTick, int totalTicks) {
		return CinematicDirectorActions.setShotStart(shot, cursorTick, totalTicks);
	}

	/** "Set End" at the cursor, keeping the shot's start. */
	static CinematicDirectorActions.ShotRange endAtCursor(CinematicShot shot, int cursorTick, int totalTicks) {
		return CinematicDirectorActions.setShotEnd(shot, cursorTick, totalTicks);
	}

	/**
	 * Trims the active shot to the range. The project rejects an invalid range and keeps the old
	 * one; that rejection comes back as the error text. Trimming rewrites the export range of the
	 * active take's state under its write lock, so it runs without the timeline's frame stamp (the
	 * timeline's "save shot range" button calls this while the timeline draws).
	 *
	 * @return null on success, else the error message
	 */
	static @Nullable String apply(CinematicRuntimeEditor editor, CinematicDirectorActions.ShotRange range) {
		return TimelineWindow.withoutSceneStamp(() -> {
			try {
				editor.trimActiveShot(range.startTick(), range.endTick());
				return null;
			} catch (RuntimeException e) {
				return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			}
		});
	}
}
