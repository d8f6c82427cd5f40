/*
 * Records actor and keyframe edits on an editor scene as undoable history entries, so that one
 * undo reverts each user action as a whole. The public entry points hand a lambda to
 * ActorSceneAccess.mutate, which supplies the scene to the package-level *InScene methods. Those
 * methods build lists of undo and redo actions and push them as one EditorSceneHistoryEntry. An
 * actor owns keyframe tracks through the indices in its ActorTrackGroup. Undo and redo actions
 * therefore address tracks by index, and attachActorAt must rebuild those indices whenever tracks
 * are appended. The private ActorScalarState and ActorIdentityState records snapshot an actor's
 * plain fields and equipment, so edits can be compared, copied onto clones and restored.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.ActorLookAt;
import com.mivefen.flashreplay.actor.ActorPoseMirror;
import com.mivefen.flashreplay.actor.ActorTrackGroup;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.animation.ActorAnimationBakeResult;
import com.mivefen.flashreplay.actor.animation.MobAnimationBakeRequest;
import com.mivefen.flashreplay.actor.animation.MobAnimationMotionSample;
import com.mivefen.flashreplay.actor.animation.MobAnimationPoseSample;
import com.mivefen.flashreplay.actor.animation.MobAnimationState;
import com.mivefen.flashreplay.actor.animation.MobAnimationStateRegistry;
import com.mivefen.flashreplay.actor.placement.ActorPlacementConfig;
import com.mivefen.flashreplay.actor.placement.ActorPlacementEngine;
import com.mivefen.flashreplay.actor.placement.ActorPlacementPreviewPlanner;
import com.mivefen.flashreplay.actor.placement.VariantSkinPool;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorMotion;
import com.mivefen.flashreplay.keyframe.impl.ActorAnimationKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.keyframe.types.ActorActionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorAnimationKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorEquipmentKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorMotionKeyframeType;
import com.mivefen.flashreplay.keyframe.types.ActorPoseKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Undoable Actor/keyframe edits. Each user action is recorded as a single history
 * entry so one undo reverses it as a whole.
 */
public final class ActorCommandHistory {
	/**
	 * Named results of stageKeyframeWrite: true when an undo/redo pair was appended, false when
	 * the write was skipped.
	 */
	private static final boolean ACTION_STAGED = true;
	private static final boolean ACTION_NOT_STAGED = false;

	private ActorCommandHistory() {}

	// =========================================================================
	// Entry points
	// =========================================================================

	public static Actor addActor(EditorState editorState, String name, int colour, @Nullable Consumer<Actor> configure) {
		// A one-slot array lets the lambda hand the new actor back out; if the lambda does not
		// run, the slot stays null.
		Actor[] holder = new Actor[1];
		ActorSceneAccess.mutate(editorState, scene -> {
			Actor actor = new Actor(UUID.randomUUID(), name, colour);
			if (configure != null) {
				configure.accept(actor);
			}
			// The optional configure callback runs before the entry is recorded, so any changes it
			// makes are already on the actor object that redo attaches.
			holder[0] = addActorToScene(scene, actor, "Add actor");
		});
		return holder[0];
	}

	public static void deleteActors(EditorState editorState, Collection<UUID> actorIds) {
		ActorSceneAccess.mutate(editorState, scene -> deleteActorsInScene(scene, actorIds));
	}

	public static List<UUID> duplicateActors(EditorState editorState, Collection<UUID> actorIds) {
		List<UUID> created = new ArrayList<>();
		// Actor::new is the factory for the clones; the tests or other callers of the InScene form
		// can pass their own.
		ActorSceneAccess.mutate(editorState, scene -> created.addAll(duplicateActorsInScene(scene, actorIds, Actor::new)));
		return created;
	}

	public static List<UUID> pasteActors(EditorState editorState, Collection<UUID> sourceIds, boolean cut) {
		List<UUID> created = new ArrayList<>();
		ActorSceneAccess.mutate(editorState, scene -> created.addAll(pasteActorsInScene(scene, sourceIds, cut, Actor::new)));
		return created;
	}

	public static List<UUID> placeActors(EditorState editorState, Collection<UUID> sourceIds, ActorPlacementConfig config) {
		return placeActors(editorState, sourceIds, config, List.of());
	}

	public static List<UUID> placeActors(EditorState editorState, Collection<UUID> sourceIds, ActorPlacementConfig config, List<String> skinPool) {
		return placeActors(editorState, sourceIds, config, skinPool, List.of());
	}

	public static List<UUID> placeActors(EditorState editorState, Collection<UUID> sourceIds, ActorPlacementConfig config, List<String> skinPool, List<String> capePool) {
		return placeActors(editorState, sourceIds, config, skinPool, capePool, Set.of());
	}

	public static List<UUID> placeActors(EditorState editorState, Collection<UUID> sourceIds, ActorPlacementConfig config, List<String> skinPool, List<String> capePool, Set<Integer> skipCrowdIndices) {
		return placeActors(editorState, sourceIds, config, skinPool, capePool, skipCrowdIndices, null);
	}

	public static List<UUID> placeActors(EditorState editorState, Collection<UUID> sourceIds, ActorPlacementConfig config, List<String> skinPool, List<String> capePool, Set<Integer> skipCrowdIndices, @Nullable ActorPlacementPreviewPlanner.SurfaceProbe surface) {
		// Offsets are computed from the config before the scene is touched; each offset produces
		// one copy per source actor.
		List<Vector3d> offsets = ActorPlacementEngine.computeOffsets(config);
		List<UUID> created = new ArrayList<>();
		ActorSceneAccess.mutate(editorState, scene -> created.addAll(placeActorsInScene(scene, sourceIds, offsets, skinPool, capePool, skipCrowdIndices, surface, Actor::new)));
		return created;
	}

	public static void editActor(EditorState editorState, UUID actorId, Consumer<Actor> mutator,
								 String description) {
		ActorSceneAccess.mutate(editorState, scene -> editActorInScene(scene, actorId, mutator, description));
	}

	public static void setActorPoseKeyframe(EditorState editorState, UUID actorId, int tick, Map<String, BodyPartPose> parts, String description) {
		ActorSceneAccess.mutate(editorState, scene -> setActorPoseKeyframeInScene(scene, actorId, tick, parts, description));
	}

	public static void setActorPoseKeyframe(EditorState editorState, UUID actorId, int tick, Map<String, BodyPartPose> parts, Map<String, String> parentOverrides, String description) {
		ActorSceneAccess.mutate(editorState, scene -> setActorPoseKeyframeInScene(scene, actorId, tick, parts, parentOverrides, description));
	}

	public static void setActorMotionKeyframe(EditorState editorState, UUID actorId, int tick, ActorMotionKeyframe motion, String description) {
		ActorSceneAccess.mutate(editorState, scene -> setActorMotionKeyframeInScene(scene, actorId, tick, motion, description));
	}

	public static void setActorEquipmentKeyframe(EditorState editorState, UUID actorId, int tick, Function<Actor, ActorEquipmentKeyframe> keyframeBuilder, String description) {
		ActorSceneAccess.mutate(editorState, scene -> setActorEquipmentKeyframeInScene(scene, actorId, tick, keyframeBuilder, description));
	}

	static void setActorEquipmentKeyframeInScene(EditorScene scene, UUID actorId, int tick, Function<Actor, ActorEquipmentKeyframe> keyframeBuilder, String description) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return;
		}
		// The equipment track is ensured before the builder runs and before the track index is
		// read, so pushKeyframeEdit receives an index that exists.
		actor.tracks.ensureEquipmentTrack(scene);
		ActorEquipmentKeyframe equipment = keyframeBuilder.apply(actor);
		// A null builder result is treated as "nothing to write" and records no history.
		if (equipment == null) {
			return;
		}
		pushKeyframeEdit(scene, actor.tracks.equipmentTrackIndex, tick, equipment, description);
	}

	public static ActorAnimationBakeResult bakeActorAnimation(EditorState editorState, UUID actorId, MobAnimationBakeRequest request, String description) {
		// Starts as the empty result, so the caller gets an empty result rather than null when
		// nothing is baked.
		ActorAnimationBakeResult[] holder = { ActorAnimationBakeResult.empty() };
		ActorSceneAccess.mutate(editorState, scene -> holder[0] = bakeActorAnimationInScene(scene, actorId, request, description));
		return holder[0];
	}

	/**
	 * Removes the action keyframe at {@code tick} on the actor's action track as one undoable step.
	 */
	public static void removeActorActionKeyframe(EditorState editorState, UUID actorId, int tick, String description) {
		ActorSceneAccess.mutate(editorState, scene -> removeActorActionKeyframeInScene(scene, actorId, tick, description));
	}

	static void removeActorActionKeyframeInScene(EditorScene scene, UUID actorId, int tick, String description) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return;
		}
		// The stored index is range-checked because an actor may have no action track (index -1).
		int index = actor.tracks.actionTrackIndex;
		if (index < 0 || index >= scene.keyframeTracks.size()) {
			return;
		}
		Keyframe existing = scene.keyframeTracks.get(index).keyframesByTick.get(tick);
		if (existing == null) {
			return;
		}
		// Undo puts back the existing keyframe instance itself, while redo removes whatever sits
		// at that tick.
		EditorSceneHistoryAction undo = new EditorSceneHistoryAction.SetKeyframe(
				ActorActionKeyframeType.INSTANCE, index, tick, existing);
		EditorSceneHistoryAction redo = new EditorSceneHistoryAction.RemoveKeyframe(
				ActorActionKeyframeType.INSTANCE, index, tick);
		// The removal is applied here, directly, before the entry is pushed.
		redo.apply(scene);
		scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), description));
	}

	public static void flipActorPose(EditorState editorState, UUID actorId, int tick, Set<String> skeletonBoneIds) {
		ActorSceneAccess.mutate(editorState, scene -> flipActorPoseInScene(scene, actorId, tick, skeletonBoneIds));
	}

	public static void lookActorAt(EditorState editorState, UUID actorId, int tick,
								   Vector3d fromPos, Vector3d targetPos, boolean headOnly, String description) {
		ActorSceneAccess.mutate(editorState, scene -> lookActorAtInScene(
				scene, actorId, tick, fromPos, targetPos, headOnly, description));
	}

	// =========================================================================
	// History-safe internals
	// =========================================================================

	static Actor addActorToScene(EditorScene scene, Actor actor, String description) {
		// Every new actor gets one track of each of the five actor keyframe types; attachActorAt
		// maps each one to its index slot by type.
		List<KeyframeTrack> tracks = List.of(
				new KeyframeTrack(ActorMotionKeyframeType.INSTANCE),
				new KeyframeTrack(ActorActionKeyframeType.INSTANCE),
				new KeyframeTrack(ActorEquipmentKeyframeType.INSTANCE),
				new KeyframeTrack(ActorPoseKeyframeType.INSTANCE),
				new KeyframeTrack(ActorAnimationKeyframeType.INSTANCE));
		// The actor is attached to the scene only through this redo action; nothing in this method
		// calls it directly.
		EditorSceneHistoryAction redo = s -> attachActor(s, actor, tracks);
		// Undo removes the actor by id; the track list stays captured in the redo lambda, so a
		// later redo re-inserts the same track objects.
		EditorSceneHistoryAction undo = s -> s.removeActor(actor.actorId);
		scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), description));
		return actor;
	}

	private static void attachActor(EditorScene scene, Actor actor, List<KeyframeTrack> tracks) {
		attachActorAt(scene, actor, tracks, -1);
	}

	/**
	 * A listIndex of -1, or any index past the end of the actor list, appends the actor; an index
	 * in range restores its earlier position.
	 */
	private static void attachActorAt(EditorScene scene, Actor actor, List<KeyframeTrack> tracks, int listIndex) {
		if (actor.tracks == null) {
			actor.tracks = new ActorTrackGroup();
		}
		// Tracks are always appended after the scene's current tracks. For example, with 10
		// existing tracks the five default tracks land at 10 to 14: motion 10, action 11,
		// equipment 12, pose 13, animation 14.
		int first = scene.keyframeTracks.size();
		for (int i = 0; i < tracks.size(); i++) {
			scene.insertKeyframeTrack(first + i, tracks.get(i));
		}
		// Every index is reset first, so a type absent from the list stays at -1 rather than
		// keeping an index from an earlier attach that may now point at another actor's track.
		actor.tracks.motionTrackIndex = -1;
		actor.tracks.actionTrackIndex = -1;
		actor.tracks.equipmentTrackIndex = -1;
		actor.tracks.poseTrackIndex = -1;
		actor.tracks.animationTrackIndex = -1;
		for (int i = 0; i < tracks.size(); i++) {
			KeyframeTrack track = tracks.get(i);
			int index = first + i;
			if (track.keyframeType == ActorMotionKeyframeType.INSTANCE) {
				actor.tracks.motionTrackIndex = index;
			} else if (track.keyframeType == ActorActionKeyframeType.INSTANCE) {
				actor.tracks.actionTrackIndex = index;
			} else if (track.keyframeType == ActorEquipmentKeyframeType.INSTANCE) {
				actor.tracks.equipmentTrackIndex = index;
			} else if (track.keyframeType == ActorPoseKeyframeType.INSTANCE) {
				actor.tracks.poseTrackIndex = index;
			} else if (track.keyframeType == ActorAnimationKeyframeType.INSTANCE) {
				actor.tracks.animationTrackIndex = index;
			}
		}
		// The contains check keeps a second attach of the same actor from adding it to the list
		// twice, while its tracks are still inserted again.
		if (!scene.actors().contains(actor)) {
			if (listIndex >= 0 && listIndex < scene.actors().size()) {
				scene.actors().add(listIndex, actor);
			} else {
				scene.actors().add(actor);
			}
		}
	}

	static void deleteActorsInScene(EditorScene scene, Collection<UUID> actorIds) {
		List<EditorSceneHistoryAction> redo = new ArrayList<>();
		List<EditorSceneHistoryAction> undo = new ArrayList<>();
		// Reattach actions keyed by original list position, replayed in ascending order.
		TreeMap<Integer, EditorSceneHistoryAction> restoring = new TreeMap<>();
		// Counts only ids that resolve to an actor; unknown ids are skipped and add nothing to the
		// entry.
		int removed = 0;
		for (UUID actorId : actorIds) {
			Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
			if (actor == null) {
				continue;
			}
			// These are the scene's live track objects, not copies, so undo re-inserts exactly the
			// tracks that were removed, at the end of the track list.
			List<KeyframeTrack> tracks = ownedTracks(scene, actor);
			// Indices are read before any removal runs, because the redo actions are only
			// collected here. Every key is therefore a position in the original list.
			int originalIndex = scene.actorIndex(actorId);
			redo.add(s -> s.removeActor(actorId));
			// Ascending replay matters: deleting actors at positions 1 and 3 and restoring 1 first
			// makes the list long enough for 3 to land back in its old slot.
			restoring.put(originalIndex, s -> attachActorAt(s, actor, tracks, originalIndex));
			removed++;
		}
		if (removed > 0) {
			// A single undo action runs every reattach in key order; the redo list removes the
			// actors one at a time.
			undo.add(s -> restoring.values().forEach(action -> action.apply(s)));
			scene.push(new EditorSceneHistoryEntry(undo, redo, removed == 1 ? "Delete actor" : "Delete " + removed + " actors"));
		}
	}

	static List<UUID> duplicateActorsInScene(EditorScene scene, Collection<UUID> actorIds, Supplier<Actor> actorFactory) {
		List<EditorSceneHistoryAction> redo = new ArrayList<>();
		List<EditorSceneHistoryAction> undo = new ArrayList<>();
		List<UUID> created = new ArrayList<>();
		for (UUID actorId : actorIds) {
			Actor source = ActorSceneAccess.find(scene.actors(), actorId);
			if (source == null) {
				continue;
			}
			// The clone gets a fresh id and a snapshot of the source's scalar and identity fields.
			// Its tracks start unset, and attachActorAt creates a track group when it finds none.
			Actor copy = actorFactory.get();
			copy.actorId = UUID.randomUUID();
			copyScalarState(source, copy);
			// A source with a null name gives "Copy", and any other name gets " copy" appended.
			copy.displayName = source.displayName == null ? "Copy" : source.displayName + " copy";
			// Track copies are taken now, at record time, so later edits to the source's keyframes
			// do not reach the duplicate.
			List<KeyframeTrack> copiedTracks = copyOwnedTracks(scene, source);
			redo.add(s -> attachActor(s, copy, copiedTracks));
			undo.add(s -> s.removeActor(copy.actorId));
			created.add(copy.actorId);
		}
		if (!created.isEmpty()) {
			scene.push(new EditorSceneHistoryEntry(undo, redo, created.size() == 1 ? "Duplicate actor" : "Duplicate " + created.size() + " actors"));
		}
		return created;
	}

	static List<UUID> pasteActorsInScene(EditorScene scene, Collection<UUID> sourceIds, boolean cut, Supplier<Actor> actorFactory) {
		List<EditorSceneHistoryAction> redo = new ArrayList<>();
		List<EditorSceneHistoryAction> undo = new ArrayList<>();
		List<UUID> created = new ArrayList<>();
		for (UUID sourceId : sourceIds) {
			Actor source = ActorSceneAccess.find(scene.actors(), sourceId);
			if (source == null) {
				continue;
			}
			Actor copy = actorFactory.get();
			copy.actorId = UUID.randomUUID();
			copyScalarState(source, copy);
			// A cut keeps the source name unchanged, while a plain paste appends " copy"; a null
			// name becomes "Pasted actor" in both cases.
			copy.displayName = source.displayName == null ? "Pasted actor" : source.displayName + (cut ? "" : " copy");
			List<KeyframeTrack> copiedTracks = copyOwnedTracks(scene, source);
			redo.add(s -> attachActor(s, copy, copiedTracks));
			undo.add(s -> s.removeActor(copy.actorId));
			created.add(copy.actorId);
		}
		// For a cut, removing the sources joins the same entry after the copy attaches. The copies
		// were already taken in the first loop, so they do not depend on the source still being in
		// the scene.
		if (cut) {
			for (UUID sourceId : sourceIds) {
				Actor source = ActorSceneAccess.find(scene.actors(), sourceId);
				if (source == null) {
					continue;
				}
				// The live tracks are captured so undo can re-attach the removed source with its
				// original keyframes, appended after the existing tracks.
				List<KeyframeTrack> tracks = ownedTracks(scene, source);
				redo.add(s -> s.removeActor(sourceId));
				undo.add(s -> attachActor(s, source, tracks));
			}
		}
		// Nothing is pushed when no source resolved, so a cut with only unknown ids also leaves
		// the scene untouched.
		if (!created.isEmpty()) {
			String verb = cut ? "Cut-paste " : "Paste ";
			scene.push(new EditorSceneHistoryEntry(undo, redo, verb + created.size() + (created.size() == 1 ? " actor" : " actors")));
		}
		return created;
	}

	static List<UUID> placeActorsInScene(EditorScene scene, Collection<UUID> sourceIds, List<Vector3d> offsets, Supplier<Actor> actorFactory) {
		return placeActorsInScene(scene, sourceIds, offsets, List.of(), actorFactory);
	}

	static List<UUID> placeActorsInScene(EditorScene scene, Collection<UUID> sourceIds, List<Vector3d> offsets, List<String> skinPool, Supplier<Actor> actorFactory) {
		return placeActorsInScene(scene, sourceIds, offsets, skinPool, List.of(), actorFactory);
	}

	static List<UUID> placeActorsInScene(EditorScene scene, Collection<UUID> sourceIds, List<Vector3d> offsets, List<String> skinPool, List<String> capePool, Supplier<Actor> actorFactory) {
		return placeActorsInScene(scene, sourceIds, offsets, skinPool, capePool, Set.of(), actorFactory);
	}

	static List<UUID> placeActorsInScene(EditorScene scene, Collection<UUID> sourceIds, List<Vector3d> offsets, List<String> skinPool, List<String> capePool, Set<Integer> skipCrowdIndices, Supplier<Actor> actorFactory) {
		return placeActorsInScene(scene, sourceIds, offsets, skinPool, capePool, skipCrowdIndices, null, actorFactory);
	}

	static List<UUID> placeActorsInScene(EditorScene scene, Collection<UUID> sourceIds, List<Vector3d> offsets, List<String> skinPool, List<String> capePool, Set<Integer> skipCrowdIndices, @Nullable ActorPlacementPreviewPlanner.SurfaceProbe surface, Supplier<Actor> actorFactory) {
		List<EditorSceneHistoryAction> redo = new ArrayList<>();
		List<EditorSceneHistoryAction> undo = new ArrayList<>();
		List<UUID> created = new ArrayList<>();
		// crowdIndex numbers each offset/source pair that resolves, across the whole grid. With 2
		// offsets and 3 sources the indices run 0 to 5, so skipping {4} omits the second source at
		// the second offset. Missing sources do not advance the counter.
		int crowdIndex = 0;
		for (Vector3d offset : offsets) {
			for (UUID sourceId : sourceIds) {
				Actor source = ActorSceneAccess.find(scene.actors(), sourceId);
				if (source == null) {
					continue;
				}
				// A skipped slot still consumes its index, so skin and cape variants stay tied to
				// grid positions however many slots are skipped.
				if (skipCrowdIndices.contains(crowdIndex)) {
					crowdIndex++;
					continue;
				}
				Actor copy = actorFactory.get();
				copy.actorId = UUID.randomUUID();
				copyScalarState(source, copy);
				copy.displayName = source.displayName == null ? "Placed actor" : source.displayName + " copy";
				// VariantSkinPool chooses from the pool by crowd index. A null result, or a clone
				// with no identity, keeps the skin copied from the source.
				String variantSkin = VariantSkinPool.resolveSkin(skinPool, crowdIndex);
				if (variantSkin != null && copy.identity != null) {
					copy.identity.setSkinFromFile(variantSkin);
				}
				// Capes use the same selection over the cape pool, applied to the identity's cape
				// path.
				String variantCape = VariantSkinPool.resolveSkin(capePool, crowdIndex);
				if (variantCape != null && copy.identity != null) {
					copy.identity.capeFilePath = variantCape;
				}
				List<KeyframeTrack> copiedTracks = copyOwnedTracks(scene, source);
				// Only the clone's copied motion track is shifted; the source's keyframes are
				// untouched because copyOwnedTracks built separate keyframes.
				offsetMotionTrack(copiedTracks, offset, surface);
				redo.add(s -> attachActor(s, copy, copiedTracks));
				undo.add(s -> s.removeActor(copy.actorId));
				created.add(copy.actorId);
				crowdIndex++;
			}
		}
		if (!created.isEmpty()) {
			scene.push(new EditorSceneHistoryEntry(undo, redo, created.size() == 1 ? "Place actor" : "Place " + created.size() + " actors"));
		}
		return created;
	}

	/**
	 * Adds the offset to the position of every motion keyframe in the given tracks, in place, and
	 * then optionally snaps the height to a surface.
	 */
	static void offsetMotionTrack(List<KeyframeTrack> copiedTracks, Vector3d offset, @Nullable ActorPlacementPreviewPlanner.SurfaceProbe surface) {
		for (KeyframeTrack track : copiedTracks) {
			if (track.keyframeType == ActorMotionKeyframeType.INSTANCE) {
				for (Keyframe keyframe : track.keyframesByTick.values()) {
					if (keyframe instanceof ActorMotionKeyframe motion) {
						// The offset is applied to x, y and z first, and the surface probe is then
						// asked at the shifted x and z.
						motion.position.add(offset);
						// With a probe that reports a height, y is replaced rather than offset.
						// For example, (5, 64, 2) plus (3, 0, -1) gives (8, 64, 1), and a surface
						// at 70 turns it into (8, 70, 1). An empty result keeps the offset y.
						if (surface != null) {
							OptionalDouble surfaceY = surface.yAt(motion.position.x, motion.position.z);
							if (surfaceY.isPresent()) {
								motion.position.y = surfaceY.getAsDouble();
							}
						}
					}
				}
			}
		}
	}

	/** Mutates one actor's scalar UI/render fields and makes the change undoable. */
	static void editActorInScene(EditorScene scene, UUID actorId, Consumer<Actor> mutator, String description) {
		// Unlike the keyframe edits, the mutator changes the live actor immediately; the history
		// entry only replays the before and after snapshots.
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return;
		}
		ActorScalarState before = ActorScalarState.capture(actor);
		mutator.accept(actor);
		ActorScalarState after = ActorScalarState.capture(actor);
		// Record equality over all the captured fields, including identity through
		// ActorIdentityState.equals, means a mutator that changes nothing records no entry.
		if (before.equals(after)) {
			return;
		}
		// The actions look the actor up by id when they run, so they do nothing once the actor has
		// been deleted.
		EditorSceneHistoryAction undo = s -> applyScalarState(s, actorId, before);
		EditorSceneHistoryAction redo = s -> applyScalarState(s, actorId, after);
		scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), description));
	}

	private static void applyScalarState(EditorScene scene, UUID actorId, ActorScalarState state) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor != null) {
			state.restoreInto(actor);
		}
	}

	/**
	 * This overload keeps the parent overrides already stored at that tick, so editing only the
	 * body parts does not drop them.
	 */
	static void setActorPoseKeyframeInScene(EditorScene scene, UUID actorId, int tick, Map<String, BodyPartPose> parts, String description) {
		setActorPoseKeyframeInScene(scene, actorId, tick, parts, existingPoseParentOverrides(scene, actorId, tick), description);
	}

	private static Map<String, String> existingPoseParentOverrides(EditorScene scene, UUID actorId, int tick) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return Map.of();
		}
		int idx = actor.tracks.poseTrackIndex;
		if (idx < 0 || idx >= scene.keyframeTracks.size()) {
			return Map.of();
		}
		Keyframe existing = scene.keyframeTracks.get(idx).keyframesByTick.get(tick);
		// Any other keyframe at the tick, or none, yields no overrides; an existing pose's
		// overrides are copied into an immutable map.
		return existing instanceof ActorPoseKeyframe pose ? Map.copyOf(pose.parentOverrides) : Map.of();
	}

	static void setActorPoseKeyframeInScene(EditorScene scene, UUID actorId, int tick, Map<String, BodyPartPose> parts, Map<String, String> parentOverrides, String description) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return;
		}
		// The pose track index is read only after ensurePoseTrack has run, so it refers to the
		// track that method provides.
		actor.tracks.ensurePoseTrack(scene);
		pushKeyframeEdit(scene, actor.tracks.poseTrackIndex, tick, new ActorPoseKeyframe(parts, parentOverrides), description);
	}

	/**
	 * Writes one motion keyframe as its own history entry; lookActorAtInScene ends here too.
	 */
	static void setActorMotionKeyframeInScene(EditorScene scene, UUID actorId, int tick, ActorMotionKeyframe motion, String description) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return;
		}
		actor.tracks.ensureMotionTrack(scene);
		pushKeyframeEdit(scene, actor.tracks.motionTrackIndex, tick, motion, description);
	}

	/**
	 * Bakes a registered mob animation state into keyframes on the animation, pose and motion
	 * tracks, all under one undo entry. It returns counts of the writes that actually changed
	 * something.
	 */
	static ActorAnimationBakeResult bakeActorAnimationInScene(EditorScene scene, UUID actorId, MobAnimationBakeRequest request, String description) {
		if (request == null) {
			return ActorAnimationBakeResult.empty();
		}
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return ActorAnimationBakeResult.empty();
		}
		// Unknown entity type and state pairs, like a null request or actor, return an empty
		// result and record nothing.
		Optional<MobAnimationState> resolved = MobAnimationStateRegistry.defaults().find(request.entityTypeId(), request.stateId());
		if (resolved.isEmpty()) {
			return ActorAnimationBakeResult.empty();
		}
		MobAnimationState state = resolved.get();
		// All three tracks are ensured before any index is read, because the staged actions
		// address them by index.
		actor.tracks.ensureAnimationTrack(scene);
		actor.tracks.ensurePoseTrack(scene);
		actor.tracks.ensureMotionTrack(scene);
		int animationIndex = actor.tracks.animationTrackIndex();
		int poseIndex = actor.tracks.poseTrackIndex;
		int motionIndex = actor.tracks.motionTrackIndex;
		// The length of the whole bake: for example, a 20-tick state with 3 repeats gives a source
		// keyframe lasting 60 ticks.
		int totalDuration = state.durationTicks() * request.repeats();
		List<EditorSceneHistoryAction> undo = new ArrayList<>();
		List<EditorSceneHistoryAction> redo = new ArrayList<>();
		ActorAnimationKeyframe sourceKeyframe = ActorAnimationKeyframeType.INSTANCE.createSource(
				state.entityTypeId(),
				state.id(),
				totalDuration,
				request.repeats());
		// A single source keyframe at the start tick describes the whole bake; it counts as one
		// write only when it differs from what is already there.
		int animationWrites = stageKeyframeWrite(scene, undo, redo, animationIndex, request.startTick(), sourceKeyframe) ? 1 : 0;
		int poseWrites = 0;
		int motionWrites = 0;
		KeyframeTrack motionTrack = scene.keyframeTracks.get(motionIndex);
		// Base position and yaw are read from the motion track before any sample is staged, so
		// every repeat is anchored to the same starting point.
		Vector3d basePosition = animationBasePosition(motionTrack, request.startTick());
		float baseYaw = animationBaseYaw(motionTrack, request.startTick());
		for (int repeat = 0; repeat < request.repeats(); repeat++) {
			// Repeats are laid end to end: start 100 with a 20-tick state places repeats at 100,
			// 120 and 140, and each sample adds its own tick offset.
			int baseTick = request.startTick() + repeat * state.durationTicks();
			for (MobAnimationPoseSample sample : state.poseSamples()) {
				if (stageKeyframeWrite(scene, undo, redo, poseIndex, baseTick + sample.tickOffset(), new ActorPoseKeyframe(sample.parts()))) {
					poseWrites++;
				}
			}
			for (MobAnimationMotionSample sample : state.motionSamples()) {
				// Sample offsets are relative to the actor's facing: each offset is rotated by the
				// base yaw and then added to the base position.
				Vector3d position = new Vector3d(basePosition).add(rotateOffsetByYaw(sample.positionOffset(), baseYaw));
				// Body yaw and head yaw are both offset by the base yaw, while pitch and the
				// movement flags come straight from the sample.
				ActorMotionKeyframe motion = new ActorMotionKeyframe(position, baseYaw + sample.yaw(), sample.pitch(), baseYaw + sample.headYaw(), sample.sneaking(), sample.sprinting(), sample.onGround());
				if (stageKeyframeWrite(scene, undo, redo, motionIndex, baseTick + sample.tickOffset(), motion)) {
					motionWrites++;
				}
			}
		}
		// When every write matched the existing keyframes, nothing is pushed and the empty result
		// is returned.
		if (redo.isEmpty()) {
			return ActorAnimationBakeResult.empty();
		}
		scene.push(new EditorSceneHistoryEntry(undo, redo, description));
		return ActorAnimationBakeResult.written(animationWrites, poseWrites, motionWrites);
	}

	/**
	 * Turns an offset by a yaw in degrees around the vertical axis, leaving y unchanged.
	 */
	static Vector3d rotateOffsetByYaw(Vector3d offset, float yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		// With yaw 0 the x component is negated: (1, 0, 2) becomes (-1, 0, 2). With yaw 90, sin is
		// 1 and cos is 0, so (1, 0, 2) becomes (-2, 0, -1).
		return new Vector3d(-cos * offset.x - sin * offset.z, offset.y, -sin * offset.x + cos * offset.z);
	}

	/**
	 * Tries in order: a motion keyframe exactly at the tick, then the track's motion change
	 * computed for that tick, then the latest keyframe at or before the tick. If all of these
	 * fail, the yaw is 0.
	 */
	private static float animationBaseYaw(KeyframeTrack motionTrack, int startTick) {
		Keyframe existing = motionTrack.keyframesByTick.get(startTick);
		if (existing instanceof ActorMotionKeyframe motion) {
			return motion.yaw;
		}
		// createKeyframeChange may give a motion value between keyframes, so a start between two
		// keyframes uses that value rather than the earlier keyframe alone.
		if (motionTrack.createKeyframeChange(startTick, null) instanceof KeyframeChangeActorMotion changedMotion) {
			return (float) changedMotion.yaw();
		}
		// floorEntry can still return the keyframe at startTick itself, but only when that entry
		// is not a motion keyframe, in which case this branch fails too.
		Map.Entry<Integer, Keyframe> prior = motionTrack.keyframesByTick.floorEntry(startTick);
		if (prior != null && prior.getValue() instanceof ActorMotionKeyframe priorMotion) {
			return priorMotion.yaw;
		}
		return 0.0F;
	}

	/**
	 * Same lookup order as animationBaseYaw, for position. Each branch returns a new vector, so
	 * the bake never changes a stored keyframe's position, and the origin is the last fallback.
	 */
	private static Vector3d animationBasePosition(KeyframeTrack motionTrack, int startTick) {
		Keyframe existing = motionTrack.keyframesByTick.get(startTick);
		if (existing instanceof ActorMotionKeyframe motion) {
			return new Vector3d(motion.position);
		}
		if (motionTrack.createKeyframeChange(startTick, null) instanceof KeyframeChangeActorMotion changedMotion) {
			return new Vector3d(changedMotion.position());
		}
		Map.Entry<Integer, Keyframe> prior = motionTrack.keyframesByTick.floorEntry(startTick);
		if (prior != null && prior.getValue() instanceof ActorMotionKeyframe priorMotion) {
			return new Vector3d(priorMotion.position);
		}
		return new Vector3d();
	}

	static void flipActorPoseInScene(EditorScene scene, UUID actorId, int tick, Set<String> skeletonBoneIds) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return;
		}
		int poseIndex = actor.tracks.poseTrackIndex;
		if (poseIndex < 0 || poseIndex >= scene.keyframeTracks.size()) {
			return;
		}
		Keyframe current = scene.keyframeTracks.get(poseIndex).keyframesByTick.get(tick);
		// Only an existing pose keyframe with at least some parts or parent overrides is flipped;
		// an empty or missing pose records nothing.
		if (!(current instanceof ActorPoseKeyframe pose) || (pose.parts.isEmpty() && pose.parentOverrides.isEmpty())) {
			return;
		}
		// Both the parts and the parent overrides are mirrored for the given skeleton bones and
		// written back at the same tick as one "Flip pose" entry.
		setActorPoseKeyframeInScene(scene, actorId, tick,
				ActorPoseMirror.mirror(pose.parts, skeletonBoneIds),
				ActorPoseMirror.mirrorParents(pose.parentOverrides, skeletonBoneIds), "Flip pose");
	}

	static void lookActorAtInScene(EditorScene scene, UUID actorId, int tick,
								   Vector3d fromPos, Vector3d targetPos, boolean headOnly, String description) {
		Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
		if (actor == null) {
			return;
		}
		actor.tracks.ensureMotionTrack(scene);
		int motionIndex = actor.tracks.motionTrackIndex;
		Keyframe existing = (motionIndex >= 0 && motionIndex < scene.keyframeTracks.size())
				? scene.keyframeTracks.get(motionIndex).keyframesByTick.get(tick) : null;
		// The keyframe exactly at the tick, if it is a motion keyframe, supplies position and
		// flags; otherwise the look is computed from fromPos.
		ActorMotionKeyframe prior = existing instanceof ActorMotionKeyframe m ? m : null;

		// An existing keyframe's position takes priority over fromPos, so aiming never moves an
		// actor that already has a keyframe at this tick.
		Vector3d position = prior != null ? prior.position : fromPos;
		float[] yawPitch = ActorLookAt.yawPitch(position, targetPos);
		// Head-only keeps the body yaw and the pitch from the existing keyframe and changes only
		// the head yaw. Without an existing keyframe, headOnly has no effect and the body turns
		// too.
		float yaw = (headOnly && prior != null) ? prior.yaw : yawPitch[0];
		float pitch = (headOnly && prior != null) ? prior.pitch : yawPitch[1];
		// The computed yaw always becomes the head yaw. A new keyframe defaults to not sneaking,
		// not sprinting and on the ground.
		ActorMotionKeyframe next = new ActorMotionKeyframe(position, yaw, pitch, yawPitch[0],
				prior != null && prior.sneaking, prior != null && prior.sprinting,
				prior == null || prior.onGround);
		// Velocity is carried over only from an existing keyframe; a new one keeps whatever the
		// constructor sets.
		if (prior != null) {
			next.velocity = prior.velocity;
		}

		setActorMotionKeyframeInScene(scene, actorId, tick, next, description);
	}

	/**
	 * Records a single keyframe write as its own history entry; stageKeyframeWrite is the batched
	 * form used by the bake.
	 */
	private static void pushKeyframeEdit(EditorScene scene, int trackIndex, int tick, Keyframe newKeyframe, String description) {
		if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
			return;
		}
		KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
		Keyframe oldKeyframe = track.keyframesByTick.get(tick);
		// A write identical to what is already there records no entry, so repeated identical edits
		// do not fill the undo stack.
		if (keyframeContentEquals(oldKeyframe, newKeyframe)) {
			return;
		}
		// Snapshots are taken via copy() at record time, so later changes by the caller to
		// newKeyframe do not alter what undo and redo put back.
		Keyframe oldSnapshot = oldKeyframe == null ? null : oldKeyframe.copy();
		Keyframe newSnapshot = newKeyframe.copy();
		// If the tick was empty before, undo removes the keyframe; otherwise undo puts back the
		// old snapshot.
		EditorSceneHistoryAction undo = oldSnapshot == null
				? s -> removeKeyframeAtTick(s, trackIndex, tick)
				: s -> putKeyframeAtTick(s, trackIndex, tick, oldSnapshot);
		EditorSceneHistoryAction redo = s -> putKeyframeAtTick(s, trackIndex, tick, newSnapshot);
		scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), description));
	}

	/**
	 * Appends one undo/redo pair to the caller's lists instead of pushing an entry. It compares
	 * against the scene as it is now, not against writes staged earlier in the same batch.
	 */
	private static boolean stageKeyframeWrite(EditorScene scene, List<EditorSceneHistoryAction> undo, List<EditorSceneHistoryAction> redo, int trackIndex, int tick, Keyframe newKeyframe) {
		if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
			return ACTION_NOT_STAGED;
		}
		KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
		Keyframe oldKeyframe = track.keyframesByTick.get(tick);
		if (keyframeContentEquals(oldKeyframe, newKeyframe)) {
			return ACTION_NOT_STAGED;
		}
		Keyframe oldSnapshot = oldKeyframe == null ? null : oldKeyframe.copy();
		Keyframe newSnapshot = newKeyframe.copy();
		// Uses the SetKeyframe and RemoveKeyframe actions carrying the track's keyframe type, in
		// the same pattern pushKeyframeEdit uses for its undo.
		undo.add(oldSnapshot == null
				? new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, tick)
				: new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, oldSnapshot));
		redo.add(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, newSnapshot));
		return ACTION_STAGED;
	}

	private static void putKeyframeAtTick(EditorScene scene, int trackIndex, int tick, Keyframe keyframe) {
		if (trackIndex >= 0 && trackIndex < scene.keyframeTracks.size()) {
			// The snapshot's copy() is inserted rather than the snapshot itself, so the instance
			// held by the history entry is not the one later edited in the track. Out-of-range
			// indices are ignored.
			scene.keyframeTracks.get(trackIndex).keyframesByTick.put(tick, keyframe.copy());
		}
	}

	/**
	 * Like putKeyframeAtTick, this does nothing when the recorded index is no longer in range.
	 */
	private static void removeKeyframeAtTick(EditorScene scene, int trackIndex, int tick) {
		if (trackIndex >= 0 && trackIndex < scene.keyframeTracks.size()) {
			scene.keyframeTracks.get(trackIndex).keyframesByTick.remove(tick);
		}
	}

	/**
	 * Decides whether a write would change anything. Same instance or both null counts as equal;
	 * null against non-null, or different classes, counts as changed.
	 */
	private static boolean keyframeContentEquals(@Nullable Keyframe a, @Nullable Keyframe b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.getClass() != b.getClass()) {
			return false;
		}
		if (a instanceof ActorPoseKeyframe poseA && b instanceof ActorPoseKeyframe poseB) {
			return poseA.parts.equals(poseB.parts) && poseA.parentOverrides.equals(poseB.parentOverrides);
		}
		if (a instanceof ActorMotionKeyframe ma && b instanceof ActorMotionKeyframe mb) {
			// Floats are compared with Float.compare, so NaN matches NaN while 0.0 and -0.0 count
			// as different.
			return ma.position.equals(mb.position)
					&& Float.compare(ma.yaw, mb.yaw) == 0
					&& Float.compare(ma.pitch, mb.pitch) == 0
					&& Float.compare(ma.headYaw, mb.headYaw) == 0
					&& ma.sneaking == mb.sneaking
					&& ma.sprinting == mb.sprinting
					&& ma.onGround == mb.onGround
					&& ma.velocity.equals(mb.velocity);
		}
		if (a instanceof ActorAnimationKeyframe aa && b instanceof ActorAnimationKeyframe ab) {
			return aa.entityTypeId.equals(ab.entityTypeId)
					&& aa.stateId.equals(ab.stateId)
					&& aa.durationTicks == ab.durationTicks
					&& aa.repeats == ab.repeats;
		}
		// Equipment keyframes are compared through a captured snapshot of their identity state.
		if (a instanceof ActorEquipmentKeyframe ea && b instanceof ActorEquipmentKeyframe eb) {
			return Objects.equals(ActorIdentityState.capture(ea.identity), ActorIdentityState.capture(eb.identity));
		}
		// Any other keyframe class, such as an action keyframe, is always treated as changed, so
		// writing one always records history.
		return false;
	}

	/**
	 * Collects the scene's live tracks at the actor's stored indices in orderedIndices order,
	 * skipping any index outside the track list, such as -1.
	 */
	private static List<KeyframeTrack> ownedTracks(EditorScene scene, Actor actor) {
		List<KeyframeTrack> tracks = new ArrayList<>();
		for (int index : actor.tracks.orderedIndices()) {
			if (index >= 0 && index < scene.keyframeTracks.size()) {
				tracks.add(scene.keyframeTracks.get(index));
			}
		}
		return tracks;
	}

	/**
	 * Builds new tracks with the same type, enabled flag, custom name and colour, filling them
	 * with copy() of every keyframe at the same ticks.
	 */
	private static List<KeyframeTrack> copyOwnedTracks(EditorScene scene, Actor source) {
		List<KeyframeTrack> copies = new ArrayList<>();
		for (KeyframeTrack original : ownedTracks(scene, source)) {
			KeyframeTrack copy = new KeyframeTrack(original.keyframeType);
			copy.enabled = original.enabled;
			copy.customName = original.customName;
			copy.customColour = original.customColour;
			for (Map.Entry<Integer, Keyframe> entry : original.keyframesByTick.entrySet()) {
				copy.keyframesByTick.put(entry.getKey(), entry.getValue().copy());
			}
			copies.add(copy);
		}
		return copies;
	}

	/**
	 * Copies by capturing a snapshot and restoring it, so the target gets its own identity objects
	 * and item stack copies rather than the source's.
	 */
	private static void copyScalarState(Actor source, Actor target) {
		ActorScalarState.capture(source).restoreInto(target);
	}

	/**
	 * Snapshot of an actor's plain fields plus an identity snapshot; it is used for change
	 * detection, undo/redo of edits and cloning.
	 */
	private record ActorScalarState(String displayName, int colour, boolean enabled, boolean visible, int spawnTick, int despawnTick, @Nullable Integer recordedEntityId, @Nullable UUID recordedEntityUuid, int overrideStartTick, int overrideEndTick, float opacity, boolean hideCape, boolean suppressGlint, int bodyTint, boolean hideNametag, int nametagColor, @Nullable ActorIdentityState identity) {
		static ActorScalarState capture(Actor actor) {
			return new ActorScalarState(actor.displayName, actor.colour, actor.enabled, actor.visible, actor.spawnTick, actor.despawnTick, actor.recordedEntityId, actor.recordedEntityUuid, actor.overrideStartTick, actor.overrideEndTick, actor.opacity, actor.hideCape, actor.suppressGlint, actor.bodyTint, actor.hideNametag, actor.nametagColor, ActorIdentityState.capture(actor.identity));
		}

		void restoreInto(Actor actor) {
			actor.displayName = displayName;
			actor.colour = colour;
			actor.enabled = enabled;
			actor.visible = visible;
			actor.spawnTick = spawnTick;
			actor.despawnTick = despawnTick;
			actor.recordedEntityId = recordedEntityId;
			actor.recordedEntityUuid = recordedEntityUuid;
			actor.overrideStartTick = overrideStartTick;
			actor.overrideEndTick = overrideEndTick;
			actor.opacity = opacity;
			actor.hideCape = hideCape;
			actor.suppressGlint = suppressGlint;
			actor.bodyTint = bodyTint;
			actor.hideNametag = hideNametag;
			actor.nametagColor = nametagColor;
			// A null identity snapshot clears the target's identity; otherwise the snapshot is
			// written into the existing identity or a new one.
			if (identity == null) {
				actor.identity = null;
			} else {
				identity.restoreInto(actor);
			}
		}

		@Nullable
		public Integer recordedEntityId() {
			return recordedEntityId;
		}

		@Nullable
		public UUID recordedEntityUuid() {
			return recordedEntityUuid;
		}

		@Nullable
		public ActorIdentityState identity() {
			return identity;
		}
	}

	/**
	 * Equipment and appearance snapshot. Item stacks are held in lists of copied stacks, so the
	 * snapshot keeps its own item stacks after the actor's slots change.
	 */
	private record ActorIdentityState(@Nullable GameProfile gameProfile, @Nullable String skinFilePath, @Nullable String wardrobeRef, @Nullable String capeFilePath, List<ItemStack> inventory, Map<String, List<ItemStack>> curios, Map<String, Float> pehkuiScales) {

		@Nullable
		static ActorIdentityState capture(@Nullable ActorIdentity identity) {
			if (identity == null) {
				return null;
			}
			// The game profile is stored by reference, while inventory, curios and scale maps are
			// copied; a null scale map becomes an empty one.
			return new ActorIdentityState(identity.gameProfile, identity.skinFilePath, identity.wardrobeRef, identity.capeFilePath, copyInventory(identity.inventory), copyCurios(identity.curios), identity.pehkuiScales == null ? new HashMap<>() : new HashMap<>(identity.pehkuiScales));
		}

		void restoreInto(Actor actor) {
			ActorIdentity identity = actor.identity;
			if (identity == null) {
				identity = new ActorIdentity();
				actor.identity = identity;
			}
			identity.gameProfile = gameProfile;
			identity.skinFilePath = skinFilePath;
			identity.wardrobeRef = wardrobeRef;
			identity.capeFilePath = capeFilePath;
			// Arrays are rebuilt and stacks copied again on every restore, so two actors restored
			// from one snapshot do not share ItemStack objects.
			identity.inventory = toInventoryArray(inventory);
			identity.curios = toCuriosMap(curios);
			identity.pehkuiScales = new HashMap<>(pehkuiScales);
		}

		/**
		 * Equality is by content: item stacks are compared with ItemStack.matches rather than
		 * object identity, which the default record equality would use.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof ActorIdentityState that)) {
				return false;
			}
			return Objects.equals(gameProfile, that.gameProfile)
					&& Objects.equals(skinFilePath, that.skinFilePath)
					&& Objects.equals(wardrobeRef, that.wardrobeRef)
					&& Objects.equals(capeFilePath, that.capeFilePath)
					&& stackListsEqual(inventory, that.inventory)
					&& curiosEqual(curios, that.curios)
					&& Objects.equals(pehkuiScales, that.pehkuiScales);
		}

		@Override
		public int hashCode() {
			// Only the inventory size and the curio keys are hashed. States that are equal always
			// have equal sizes and key sets, so the hash stays consistent with equals.
			return Objects.hash(gameProfile, skinFilePath, wardrobeRef, capeFilePath, inventory.size(), curios.keySet(), pehkuiScales);
		}

		private static List<ItemStack> copyInventory(@Nullable ItemStack[] inventory) {
			// A null inventory becomes INVENTORY_SIZE empty slots, so capturing and restoring it
			// produces an array of that length filled with nulls.
			int length = inventory == null ? ActorEquipmentKeyframe.INVENTORY_SIZE : inventory.length;
			List<ItemStack> copy = new ArrayList<>(length);
			for (int i = 0; i < length; i++) {
				copy.add(copyStack(inventory == null ? null : inventory[i]));
			}
			return copy;
		}

		private static Map<String, List<ItemStack>> copyCurios(@Nullable Map<String, ItemStack[]> curios) {
			Map<String, List<ItemStack>> copy = new HashMap<>();
			if (curios == null) {
				return copy;
			}
			for (Map.Entry<String, ItemStack[]> entry : curios.entrySet()) {
				ItemStack[] source = entry.getValue();
				// A curio slot with a null array is kept as an empty list, so its key still counts
				// in comparisons.
				List<ItemStack> slots = new ArrayList<>(source == null ? 0 : source.length);
				if (source != null) {
					for (ItemStack stack : source) {
						slots.add(copyStack(stack));
					}
				}
				copy.put(entry.getKey(), slots);
			}
			return copy;
		}

		/**
		 * Converts a snapshot list back to an array of the same length, copying each stack.
		 */
		private static ItemStack[] toInventoryArray(List<ItemStack> source) {
			ItemStack[] copy = new ItemStack[source.size()];
			for (int i = 0; i < source.size(); i++) {
				copy[i] = copyStack(source.get(i));
			}
			return copy;
		}

		/**
		 * Rebuilds the curio map as arrays with copied stacks, keeping every key including empty
		 * ones.
		 */
		private static Map<String, ItemStack[]> toCuriosMap(Map<String, List<ItemStack>> source) {
			Map<String, ItemStack[]> copy = new HashMap<>();
			for (Map.Entry<String, List<ItemStack>> entry : source.entrySet()) {
				List<ItemStack> slots = entry.getValue();
				ItemStack[] arr = new ItemStack[slots.size()];
				for (int i = 0; i < slots.size(); i++) {
					arr[i] = copyStack(slots.get(i));
				}
				copy.put(entry.getKey(), arr);
			}
			return copy;
		}

		@Nullable
		private static ItemStack copyStack(@Nullable ItemStack stack) {
			return stack == null ? null : stack.copy();
		}

		/**
		 * Lists of different length are never equal; otherwise slots are compared position by
		 * position.
		 */
		private static boolean stackListsEqual(List<ItemStack> a, List<ItemStack> b) {
			if (a.size() != b.size()) {
				return false;
			}
			for (int i = 0; i < a.size(); i++) {
				if (!stacksEqual(a.get(i), b.get(i))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Both maps must have the same curio keys before the slot lists under each key are
		 * compared.
		 */
		private static boolean curiosEqual(Map<String, List<ItemStack>> a, Map<String, List<ItemStack>> b) {
			if (!a.keySet().equals(b.keySet())) {
				return false;
			}
			for (String key : a.keySet()) {
				if (!stackListsEqual(a.get(key), b.get(key))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Two null slots are equal through the identity check; a null slot never equals a filled
		 * one.
		 */
		private static boolean stacksEqual(@Nullable ItemStack a, @Nullable ItemStack b) {
			if (a == b) {
				return true;
			}
			if (a == null || b == null) {
				return false;
			}
			return ItemStack.matches(a, b);
		}

		@Nullable
		public GameProfile gameProfile() {
			return gameProfile;
		}

		@Nullable
		public String skinFilePath() {
			return skinFilePath;
		}

		@Nullable
		public String wardrobeRef() {
			return wardrobeRef;
		}

		@Nullable
		public String capeFilePath() {
			return capeFilePath;
		}
	}
}
