package com.mivefen.flashreplay.state;

import java.nio.file.Path;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Where the editor states live while a replay is open: the cinematic project store, or the
 * in-memory fallback of {@link EditorStateManager}.
 */
public interface EditorStateBackend {

    /** The state for a replay; a backend bound to another replay throws IllegalArgumentException. */
    EditorState get(UUID replayUuid);

    @Nullable
    EditorState current();

    @Nullable
    UUID boundReplayUuid();

    /** Writes the current state when it has unsaved edits. */
    void saveIfNeeded();

    /** Swaps in a recovered state, marked dirty so the next save writes it. */
    void replaceCurrentState(EditorState recovered);

    /** Saves what is open and lets go of it. */
    void reset();

    /** The file the bound replay's state is saved to; null when it is {@code <editor_states>/<uuid>.json}. */
    @Nullable
    default Path savedStatePath() {
        return null;
    }
}
