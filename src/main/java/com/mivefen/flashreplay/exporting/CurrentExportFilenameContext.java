/*
 * Captures the filename-template context for an export started now: the current time, the replay
 * server's metadata name and the current editor scene's name, with every other text field left
 * null and the caller's sequence number. The record constructor maps each null name to "unknown".
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.time.LocalDateTime;

public final class CurrentExportFilenameContext {
    private CurrentExportFilenameContext() {}

    public static ExportFilenameTemplateContext snapshot(int sequence) {
        return new ExportFilenameTemplateContext(
                LocalDateTime.now(),
                currentReplayName(),
                currentSceneName(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                sequence
        );
    }

    private static String currentReplayName() {
        ReplayServer replayServer = FlashReplay.getReplayServer();
        return replayServer == null ? null : replayServer.getMetadata().name;
    }

    private static String currentSceneName() {
        EditorState editor = EditorStateManager.getCurrent();
        if (editor == null) {
            return null;
        }
        // The scene is read under the editor's read stamp, which the finally block always releases
        // even if reading the scene throws.
        long readStamp = editor.acquireRead();
        try {
            EditorScene scene = editor.getCurrentScene(readStamp);
            return scene == null ? null : scene.name;
        } finally {
            editor.release(readStamp);
        }
    }
}
