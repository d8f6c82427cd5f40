/*
 * Checks ActorClipboard copy, cut and paste against a scene held in EditorState. A copy pastes a
 * renamed duplicate and keeps the original. A cut pastes the actor once under its own name and
 * removes the source. The clipboard is static, so clear runs after each test to keep its contents
 * from leaking into other tests.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorClipboardTest {
    @AfterEach
    void clear() {
        ActorClipboard.clear();
    }

    @Test
    void copyPastesDuplicatesAndCutMovesOnce() {
        EditorState state = new EditorState();
        // The scene is fetched under a write stamp, and the stamp is released before paste, which
        // is handed the whole state.
        long stamp = state.acquireWrite();
        EditorScene scene = state.getCurrentScene(stamp);
        Actor alex = ActorCommandHistory.addActorToScene(scene, new Actor(UUID.randomUUID(), "Alex", 0xFF0000), "add");
        state.release(stamp);

        ActorClipboard.copy(List.of(alex.actorId));
        List<UUID> copies = ActorClipboard.paste(state);
        assertEquals(1, copies.size());
        // A pasted copy gets " copy" appended to its display name.
        assertEquals("Alex copy", ActorSceneAccess.find(scene.actors(), copies.getFirst()).displayName);
        assertEquals(2, scene.actors().size());

        ActorClipboard.cut(List.of(alex.actorId));
        List<UUID> moved = ActorClipboard.paste(state);
        assertEquals(1, moved.size());
        // The cut source is removed, and the pasted actor has a different id while keeping the
        // name "Alex".
        assertNull(ActorSceneAccess.find(scene.actors(), alex.actorId));
        assertEquals("Alex", ActorSceneAccess.find(scene.actors(), moved.getFirst()).displayName);
        // The cut sources are gone, so the clipboard is empty after one paste.
        assertTrue(ActorClipboard.isEmpty());
    }
}
