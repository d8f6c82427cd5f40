package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.state.EditorState;

/**
 * The first and last camera keyframe ticks for the Start Export range rail. Working them out
 * walks every camera track under the scene lock, so the result is kept until the editor state
 * changes (another state, or a higher modCount).
 */
final class StartExportCameraRangeMemo {
	private StartExportCameraRangeMemo() {}

	private static EditorState memoState;
	private static int memoModCount;
	private static EditorState.StartAndEnd memoRange;

	static synchronized EditorState.StartAndEnd range(EditorState editorState) {
		if (memoRange == null || memoState != editorState || memoModCount != editorState.modCount) {
			memoRange = editorState.getFirstAndLastCameraKeyframeTicks();
			memoState = editorState;
			memoModCount = editorState.modCount;
		}
		return memoRange;
	}
}
