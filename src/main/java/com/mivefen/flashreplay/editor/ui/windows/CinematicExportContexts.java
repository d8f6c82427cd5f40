/*
 * Snapshots the current cinematic editor backend's active shot and its project, scene, shot and
 * take ids for export, returning the empty context when no such backend exists or reading it
 * throws IllegalStateException.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.state.EditorStateManager;

/** Resolves the cinematic context for export, or {@link CinematicExportContext#EMPTY} when there is none. */
final class CinematicExportContexts {
    private CinematicExportContexts() {
    }

    static CinematicExportContext current() {
        var cineOpt = EditorStateManager.currentBackend(CinematicRuntimeEditor.class);
        if (cineOpt.isEmpty()) {
            return CinematicExportContext.EMPTY;
        }
        var cine = cineOpt.get();
        // If any accessor below throws IllegalStateException, no partial snapshot is built; the
        // whole context falls back to EMPTY.
        try {
            return new CinematicExportContext(
                    cine.activeShot(),
                    cine.project().projectId,
                    cine.activeScene().sceneId,
                    cine.activeShot().shotId,
                    cine.activeTake().takeId
            );
        } catch (IllegalStateException ex) {
            return CinematicExportContext.EMPTY;
        }
    }
}
