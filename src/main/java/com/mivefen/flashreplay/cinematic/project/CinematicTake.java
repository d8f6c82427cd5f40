package com.mivefen.flashreplay.cinematic.project;

import java.util.UUID;

/**
 * One attempt at a shot. Its editor state (keyframes, actors, visuals) lives in its own file under
 * the project's takes folder, named by editorStateRef.
 */
public class CinematicTake {
    public UUID takeId = UUID.randomUUID();
    public UUID shotId = null;
    public String name = "Take";
    public String notes = "";
    public TakeStatus status = TakeStatus.WORKING;
    public String editorStateRef = null;

    /**
     * A take without a ref gets one named after its id, a bare file name the validator accepts.
     * An existing ref is kept.
     */
    public void ensureEditorStateRef() {
        if (this.editorStateRef == null || this.editorStateRef.isBlank()) {
            this.editorStateRef = this.takeId + ".editor_state.json";
        }
    }
}
