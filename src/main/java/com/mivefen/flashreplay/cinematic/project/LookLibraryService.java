/*
 * Every library edit changes the in-memory look list or default id first, then calls save with a
 * rollback that undoes exactly that edit if the store throws a RuntimeException; the same
 * exception is then rethrown. Edits to an existing look go through require, which throws before
 * anything changes when the id is absent. applyLookToScene only touches the editor state and never
 * saves the project.
 */
package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.visuals.ColorGrade;
import com.mivefen.flashreplay.visuals.Look;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Edits the project's look library and saves the project after each change. A change the store
 * refuses is rolled back, so memory matches the file.
 */
public final class LookLibraryService {
    private final CinematicProject project;
    private final CinematicProjectStore store;

    public LookLibraryService(CinematicProject project, CinematicProjectStore store) {
        this.project = Objects.requireNonNull(project, "project");
        this.store = Objects.requireNonNull(store, "store");
    }

    /**
     * Appends a snapshot of the grade under the name (blank becomes "Look").
     */
    public Look saveCurrentAsLook(String name, ColorGrade grade) {
        Look look = Look.fromColorGrade(name, grade);
        LookLibrary library = project.lookLibrary();
        library.looks.add(look);
        save(() -> library.looks.remove(look));
        return look;
    }

    /**
     * Overwrites the state's colour grade with the look and marks the state dirty.
     */
    public Look applyLookToScene(UUID lookId, EditorState editorState) {
        Objects.requireNonNull(editorState, "editorState");
        Look look = require(lookId);
        // Without a grade a new one is built from the look; otherwise the existing grade object is
        // updated in place, so anything holding it sees the new values.
        if (editorState.replayVisuals.colorGrade == null) {
            editorState.replayVisuals.colorGrade = look.toColorGrade();
        } else {
            look.applyTo(editorState.replayVisuals.colorGrade);
        }
        editorState.markDirty();
        return look;
    }

    public void rename(UUID lookId, String name) {
        Look look = require(lookId);
        List<Look> looks = project.lookLibrary().looks;
        // The index is kept so the renamed copy replaces the look at the same position and the
        // rollback can put the original back there.
        int index = looks.indexOf(look);
        looks.set(index, look.withName(name));
        save(() -> looks.set(index, look));
    }

    public void setDefault(UUID lookId) {
        require(lookId);
        LookLibrary library = project.lookLibrary();
        // Captured before the assignment so the rollback restores it, even when it was null.
        UUID previous = library.defaultLookId;
        library.defaultLookId = lookId;
        save(() -> library.defaultLookId = previous);
    }

    /**
     * Removing the default look also clears the default.
     */
    public void delete(UUID lookId) {
        Look look = require(lookId);
        LookLibrary library = project.lookLibrary();
        // Removing by index and keeping it lets the rollback reinsert the look at its old
        // position, for example index 2 of 4.
        int index = library.looks.indexOf(look);
        UUID previousDefault = library.defaultLookId;
        library.looks.remove(index);
        // The rollback restores previousDefault either way, so a cleared default comes back too.
        if (lookId.equals(previousDefault)) {
            library.defaultLookId = null;
        }
        save(() -> {
            library.looks.add(index, look);
            library.defaultLookId = previousDefault;
        });
    }

    private Look require(UUID lookId) {
        for (Look look : project.lookLibrary().looks) {
            if (look.id().equals(lookId)) {
                return look;
            }
        }
        throw new IllegalArgumentException("Look is missing: " + lookId);
    }

    private void save(Runnable rollback) {
        try {
            store.saveProject(project);
        } catch (RuntimeException exception) {
            // Rollback runs before the rethrow, so the caller sees the store failure with memory
            // already back to its earlier state.
            rollback.run();
            throw exception;
        }
    }
}
