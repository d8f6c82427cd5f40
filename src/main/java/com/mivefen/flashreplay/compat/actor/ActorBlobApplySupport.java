/*
 * Looks up an actor by id in the editor's current scene and adds a new one when it is absent. It
 * then runs a caller-supplied change on that actor while the editor state's write lock is held.
 * Both blob handlers use this for their apply step.
 */
package com.mivefen.flashreplay.compat.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

final class ActorBlobApplySupport {
	private ActorBlobApplySupport() {}

	/**
	 * Returns false without calling the mutator when the server, id, editor state, scene list or
	 * current scene is missing. Otherwise the mutator runs before the finally releases the write
	 * stamp, so its changes happen inside the lock.
	 */
	static boolean withActor(@Nullable ReplayServer server,
			UUID actorId,
			Consumer<Actor> mutator) {
		if (server == null || actorId == null) {
			return false;
		}
		EditorState editorState = server.getEditorState();
		if (editorState == null) {
			return false;
		}
		long stamp = editorState.acquireWrite();
		try {
			List<EditorScene> scenes = editorState.getScenes(stamp);
			if (scenes == null || scenes.isEmpty()) {
				return false;
			}
			EditorScene scene = editorState.getCurrentScene(stamp);
			if (scene == null) {
				return false;
			}
			Actor actor = findOrCreate(scene, actorId);
			mutator.accept(actor);
			return true;
		} finally {
			editorState.release(stamp);
		}
	}

	private static Actor findOrCreate(EditorScene scene, UUID actorId) {
		for (Actor existing : scene.actors()) {
			if (actorId.equals(existing.actorId)) {
				return existing;
			}
		}
		Actor created = new Actor();
		created.actorId = actorId;
		scene.actors().add(created);
		return created;
	}
}
