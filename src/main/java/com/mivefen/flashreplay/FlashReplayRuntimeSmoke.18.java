package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mivefen.flashreplay.actor.skeleton.Bone;
import com.mivefen.flashreplay.actor.skeleton.BoneParentOverrideValidator;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorPoseEditor;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorTracksSection;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorAnimationKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import org.slf4j.Logger;

final class FlashReplayRuntimeSmoke {

    /**
     * A fixed id for the fixture actor. Every scene lookup in this class finds the actor by this
     * id.
     */
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a506");
    private boolean openReplayFinished;
    private boolean openReplayActorAppearanceEquipmentPlaybackRequested;
    private boolean openReplayActorAppearanceEquipmentPlaybackCleanupRequested;
    private int openReplayActorAppearanceEquipmentPlaybackTick = -1;
    private boolean openReplayActorAppearanceEquipmentExportRequested;
    private boolean openReplayActorAppearanceEquipmentExportObserved;
    private boolean openReplayActorAppearanceEquipmentExportStarted;
    private int openReplayActorAppearanceEquipmentExportTick = -1;
    private Path openReplayActorAppearanceEquipmentExportOutput;
    private boolean openReplayActorRenderModifiersExportRequested;
    private boolean openReplayActorRenderModifiersExportObserved;
    private boolean openReplayActorRenderModifiersExportStarted;
    private int openReplayActorRenderModifiersExportTick = -1;
    private Path openReplayActorRenderModifiersExportOutput;
    private int openReplayActorPoseFlipWaitTicks;
    private boolean openReplayActorReparentRequested;
    private boolean openReplayActorReparentFinished;
    private int openReplayActorReparentWaitTicks;
    /**
     * -1 marks that no keyframe tick has been recorded yet.
     */
    private int openReplayActorReparentTick = -1;

    /**
     * This wait logs on every call, unlike the throttled pose flip and reparent waits.
     */
    private void waitForActorAppearanceEquipmentPlayback(Logger LOGGER, int replayTick, boolean puppetPresent, boolean playbackMatches) {
        LOGGER.info("[Flash Replay] Replay Actor Studio appearance/equipment playback runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, requested={}, tick={}, equipmentTick={}, primary={}, puppetPresent={}, playbackMatches={}, cleanup={}",
                ReplayUI.isActive(),
                FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                openReplayActorAppearanceEquipmentPlaybackRequested,
                replayTick,
                openReplayActorAppearanceEquipmentPlaybackTick,
                ActorPanelState.SELECTION.primary(),
                puppetPresent,
                playbackMatches,
                openReplayActorAppearanceEquipmentPlaybackCleanupRequested);
    }

    private void waitForActorAppearanceEquipmentExport(Logger LOGGER, int replayTick, boolean puppetPresent, boolean playbackMatches) {
        LOGGER.info("[Flash Replay] Replay Actor Studio appearance/equipment export runtime smoke waiting; replayUiActive={}, requested={}, observed={}, started={}, tick={}, equipmentTick={}, puppetPresent={}, playbackMatches={}, exportJobActive={}, output={}",
                ReplayUI.isActive(),
                openReplayActorAppearanceEquipmentExportRequested,
                openReplayActorAppearanceEquipmentExportObserved,
                openReplayActorAppearanceEquipmentExportStarted,
                replayTick,
                openReplayActorAppearanceEquipmentExportTick,
                puppetPresent,
                playbackMatches,
                FlashReplay.hasExportJob(),
                openReplayActorAppearanceEquipmentExportOutput);
    }

    private void waitForActorRenderModifiersExport(Logger LOGGER, int replayTick, boolean puppetPresent, boolean renderStateMatches) {
        LOGGER.info("[Flash Replay] Replay Actor Studio render modifiers export runtime smoke waiting; replayUiActive={}, requested={}, observed={}, started={}, tick={}, modifierTick={}, puppetPresent={}, renderStateMatches={}, exportJobActive={}, output={}",
                ReplayUI.isActive(),
                openReplayActorRenderModifiersExportRequested,
                openReplayActorRenderModifiersExportObserved,
                openReplayActorRenderModifiersExportStarted,
                replayTick,
                openReplayActorRenderModifiersExportTick,
                puppetPresent,
                renderStateMatches,
                FlashReplay.hasExportJob(),
                openReplayActorRenderModifiersExportOutput);
    }

    private void waitForActorPoseFlip(Logger LOGGER, boolean actorDetailsRendered, boolean poseFlipControlsRendered, boolean seeded, boolean mirrored) {
        openReplayActorPoseFlipWaitTicks++;
        // Logs only on the 40th and 200th waiting call, so a stuck run logs twice instead of every
        // tick.
        if (openReplayActorPoseFlipWaitTicks == 40 || openReplayActorPoseFlipWaitTicks == 200) {
            LOGGER.info("[Flash Replay] Replay Actor Studio pose flip runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, actorDetailsRendered={}, poseFlipControlsRendered={}, seeded={}, mirrored={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    actorDetailsRendered,
                    poseFlipControlsRendered,
                    seeded,
                    mirrored);
        }
    }

    private void tickOpenReplayActorReparent(Logger LOGGER) {
        if (!openReplayFinished || openReplayActorReparentFinished) {
            return;
        }
        ReplayUI.suppressTipsForRuntimeSmoke();
        // The request runs once. Render flags are reset before the window opens, so only renders
        // after this request count as evidence.
        if (shouldRequestReplayEditorUiWindows(openReplayFinished, openReplayActorReparentFinished, ReplayUI.isActive(), openReplayActorReparentRequested)) {
            openReplayActorReparentRequested = true;
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorTracksSection.resetRuntimeSmokeRenderedReparentControls();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        // The fixture is re-ensured on every tick before its presence is checked below.
        ensureOpenReplayActorPanelFixture();

        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorReparent(LOGGER, false, false, false, false);
            return;
        }

        // Selection, picker and tab requests repeat each tick until the render flags report the
        // details and reparent controls as drawn.
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
        ActorTracksSection.requestRuntimeSmokePoseEditorOpen();

        boolean actorDetailsRendered = ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails();
        boolean reparentControlsRendered = ActorTracksSection.hasRuntimeSmokeRenderedReparentControls();
        // Nothing is written to the scene until both parts of the UI have actually rendered.
        if (!actorDetailsRendered || !reparentControlsRendered) {
            waitForActorReparent(LOGGER, actorDetailsRendered, reparentControlsRendered, false, false);
            return;
        }

        // Negative replay ticks are clamped so the keyframe is never keyed below 0; a tick of -1
        // seeds at 0.
        int keyframeTick = Math.max(0, replayServer.getReplayTick());
        // Recorded before seeding so the failure log can report which tick was used.
        openReplayActorReparentTick = keyframeTick;

        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (live != null) {
                // The pose track must exist before setKeyframe, because poseTrackIndex is read
                // straight afterwards.
                live.tracks.ensurePoseTrack(scene);
                scene.setKeyframe(live.tracks.poseTrackIndex, keyframeTick, new ActorPoseKeyframe(runtimeSmokeActorReparentSeedPose()));
            }
        });
        boolean seeded = runtimeSmokeActorReparentKeyframePresent(editorState, keyframeTick);
        if (!seeded) {
            waitForActorReparent(LOGGER, actorDetailsRendered, reparentControlsRendered, false, false);
            return;
        }

        // The editor starts from the same seed pose the keyframe holds, so its parent snapshot
        // reflects only the override authored below.
        ActorPoseEditor.load(runtimeSmokeActorReparentSeedPose());
        boolean writerExecuted = runtimeSmokeAuthorReparentOverride();
        Map<String, String> authored = ActorPoseEditor.snapshotParents();
        // Passes only when the editor holds exactly one override, right_arm -> head. Any extra
        // entry fails the run even if the wanted one is present.
        boolean authoredValid = authored.size() == 1 && "head".equals(authored.get("right_arm"));

        boolean[] persisted = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (live == null || live.tracks.poseTrackIndex < 0 || live.tracks.poseTrackIndex >= scene.keyframeTracks.size()) {
                return;
            }
            Keyframe keyframe = scene.keyframeTracks.get(live.tracks.poseTrackIndex).keyframesByTick.get(keyframeTick);
            if (keyframe instanceof ActorPoseKeyframe pose) {
                // Clearing before putAll leaves the keyframe holding exactly the authored map,
                // with no leftover entries from the seed or an earlier run.
                pose.parentOverrides.clear();
                pose.parentOverrides.putAll(authored);
            }
        });

        // Reads the keyframe back in a separate scene access, so this checks what was stored
        // rather than the local authored map.
        persisted[0] = runtimeSmokeActorReparentPersisted(editorState, keyframeTick);

        // Success and failure both set the finished flag, so the smoke runs to one outcome and
        // never retries.
        if (writerExecuted && authoredValid && persisted[0]) {
            openReplayActorReparentFinished = true;
            // Only the success path marks the editor state saved; a failed run leaves it unmarked.
            editorState.markSaved();
            LOGGER.info("[Flash Replay] Replay Actor Studio bone reparent runtime smoke authored, persisted, and applied a parent override");
            return;
        }

        openReplayActorReparentFinished = true;
        LOGGER.error("Replay Actor Studio bone reparent runtime smoke failed: tick={}, actorDetailsRendered={}, reparentControlsRendered={}, seeded={}, writerExecuted={}, authoredValid={}, persisted={}",
                openReplayActorReparentTick, actorDetailsRendered, reparentControlsRendered, seeded, writerExecuted, authoredValid, persisted[0]);
    }

    private void waitForActorReparent(Logger LOGGER, boolean actorDetailsRendered, boolean reparentControlsRendered, boolean seeded, boolean authored) {
        openReplayActorReparentWaitTicks++;
        // Throttled like the pose flip wait: only the 40th and 200th calls log.
        if (openReplayActorReparentWaitTicks == 40 || openReplayActorReparentWaitTicks == 200) {
            LOGGER.info("[Flash Replay] Replay Actor Studio bone reparent runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, actorDetailsRendered={}, reparentControlsRendered={}, seeded={}, authored={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    actorDetailsRendered,
                    reparentControlsRendered,
                    seeded,
                    authored);
        }
    }

    // Seed pose holding both bones of the reparent smoke: right_arm is later reparented onto head.
    private static Map<String, BodyPartPose> runtimeSmokeActorReparentSeedPose() {
        // Map.of gives an immutable map, so the keyframe and the editor cannot change the seed
        // pose in place.
        return Map.of(
                "right_arm", new BodyPartPose(0f, 0f, 0f, 0.1f, 0f, 0f, 1.0f, 1.0f, 1.0f, true, Optional.empty(), BodyPartPose.Mode.ADDITIVE),
                "head", new BodyPartPose(0f, 0f, 0f, 0f, 0.1f, 0f, 1.0f, 1.0f, 1.0f, true, Optional.empty(), BodyPartPose.Mode.ADDITIVE));
    }

    private static boolean runtimeSmokeAuthorReparentOverride() {
        String[] options = ActorPoseEditor.parentOverrideOptions("right_arm");
        String parentLabel = ActorPoseEditor.boneLabel("head");
        int picked = -1;
        // The search starts at 1, so slot 0 is never picked as the parent. It fails when the
        // "head" label is not among the offered options for right_arm.
        for (int i = 1; i < options.length; i++) {
            if (parentLabel.equals(options[i])) {
                picked = i;
                break;
            }
        }
        if (picked < 0) {
            return false;
        }
        // Slot 0 is selected first so the real pick is always a change from slot 0. This call's
        // result is ignored; only the second call decides success.
        ActorPoseEditor.setParentOverrideIndex("right_arm", 0);
        if (!ActorPoseEditor.setParentOverrideIndex("right_arm", picked)) {
            return false;
        }
        return true;
    }

    private static boolean runtimeSmokeActorReparentKeyframePresent(EditorState editorState, int tick) {
        // A one-element array lets the scene lambda hand its result back to the caller.
        boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            result[0] = actor != null
                    && actor.tracks.poseTrackIndex >= 0
                    && actor.tracks.poseTrackIndex < scene.keyframeTracks.size()
                    && scene.keyframeTracks.get(actor.tracks.poseTrackIndex).keyframesByTick.get(tick) instanceof ActorPoseKeyframe;
        });
        return result[0];
    }

    private static boolean runtimeSmokeActorReparentPersisted(EditorState editorState, int tick) {
        boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (actor == null || actor.tracks.poseTrackIndex < 0 || actor.tracks.poseTrackIndex >= scene.keyframeTracks.size()) {
                return;
            }
            Keyframe keyframe = scene.keyframeTracks.get(actor.tracks.poseTrackIndex).keyframesByTick.get(tick);
            if (!(keyframe instanceof ActorPoseKeyframe pose)) {
                return;
            }
            Map<String, String> persistedMap = pose.parentOverrides;
            boolean entryPresent = !persistedMap.isEmpty() && "head".equals(persistedMap.get("right_arm"));

            // This is a throwaway two-bone skeleton with both bones unparented, so reparenting
            // right_arm onto head cannot form a cycle here.
            ActorSkeleton skeleton = new ActorSkeleton(List.of(Bone.of("right_arm", null, 0.0f, 0.0f, 0.0f), Bone.of("head", null, 0.0f, 0.0f, 0.0f)));
            // A nonempty validation result is taken to mean the persisted map would be applied. An
            // empty map or a rejected entry fails the check.
            boolean honouredByApplier = !BoneParentOverrideValidator.validate(skeleton, persistedMap).isEmpty();

            result[0] = entryPresent && honouredByApplier;
        });
        return result[0];
    }

    /**
     * The identity is created on demand, so callers can write fields without a null check. This
     * mutates the actor passed in.
     */
    private static ActorIdentity runtimeSmokeIdentityForWrite(Actor actor) {
        if (actor.identity == null) {
            actor.identity = new ActorIdentity();
        }
        return actor.identity;
    }

    private static boolean runtimeSmokeActorMobAnimationAuthored(EditorState editorState, int startTick) {
        boolean[] authored = new boolean[]{false};
        // A negative start tick fails before the scene is touched.
        if (startTick < 0) {
            return false;
        }
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (actor == null) {
                return;
            }
            int animationIndex = actor.tracks.animationTrackIndex();
            int poseIndex = actor.tracks.poseTrackIndex;
            int motionIndex = actor.tracks.motionTrackIndex;
            // All three tracks must be in range, or the check fails without reading any keyframe.
            if (!runtimeSmokeTrackIndexValid(scene, animationIndex)
                    || !runtimeSmokeTrackIndexValid(scene, poseIndex)
                    || !runtimeSmokeTrackIndexValid(scene, motionIndex)) {
                return;
            }
            Keyframe animation = scene.keyframeTracks.get(animationIndex).keyframesByTick.get(startTick);
            Keyframe pose = scene.keyframeTracks.get(poseIndex).keyframesByTick.get(startTick);
            Keyframe motion = scene.keyframeTracks.get(motionIndex).keyframesByTick.get(startTick);
            // Duration 10 must match the startTick + 10 end key read by the movement check.
            authored[0] = animation instanceof ActorAnimationKeyframe source
                    && "minecraft:zombie".equals(source.entityTypeId)
                    && "walk".equals(source.stateId)
                    && source.durationTicks == 10
                    && pose instanceof ActorPoseKeyframe
                    && motion instanceof ActorMotionKeyframe;
        });
        return authored[0];
    }

    private static boolean runtimeSmokeActorMobAnimationMovementObserved(EditorState editorState, Entity puppet, int startTick) {
        boolean[] observed = new boolean[]{false};
        // A missing puppet or a negative start tick fails before the scene is touched.
        if (puppet == null || startTick < 0) {
            return false;
        }
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor actor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (actor == null) {
                return;
            }
            int motionIndex = actor.tracks.motionTrackIndex;
            if (!runtimeSmokeTrackIndexValid(scene, motionIndex)) {
                return;
            }
            KeyframeTrack motionTrack = scene.keyframeTracks.get(motionIndex);
            Keyframe start = motionTrack.keyframesByTick.get(startTick);
            // The end key sits 10 ticks after the start; a start of 20 reads the motion key at 30.
            Keyframe end = motionTrack.keyframesByTick.get(startTick + 10);
            if (!(start instanceof ActorMotionKeyframe startMotion) || !(end instanceof ActorMotionKeyframe endMotion)) {
                return;
            }

            // The baked span must move forward along z by at least 0.45 blocks, and the
            // puppet must stand within 0.08 blocks of the span's end position.
            double expectedDelta = endMotion.position.z - startMotion.position.z;
            boolean bakedDelta = expectedDelta >= 0.45;
            // Each axis is checked separately, not as a distance. A puppet off by 0.07 on all
            // three axes passes, though it is about 0.12 blocks away.
            boolean puppetAtBakedEnd = Math.abs(puppet.getX() - endMotion.position.x) < 0.08
                    && Math.abs(puppet.getY() - endMotion.position.y) < 0.08
                    && Math.abs(puppet.getZ() - endMotion.position.z) < 0.08;
            observed[0] = bakedDelta && puppetAtBakedEnd;
        });
        return observed[0];
    }

    private static boolean runtimeSmokeTrackIndexValid(EditorScene scene, int index) {
        return index >= 0 && index < scene.keyframeTracks.size();
    }

    /**
     * This overload reads a snapshot of the actors; the EditorScene overload below reads the live
     * scene inside a mutate.
     */
    private static boolean runtimeSmokeActorScaleEquals(EditorState editorState, UUID actorId, float expected) {
        Actor actor = ActorSceneAccess.find(ActorSceneAccess.snapshotActors(editorState), actorId);
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null && scaleEquals(identity, "pehkui:base", expected);
    }

    private static boolean runtimeSmokeActorScaleEquals(EditorScene scene, UUID actorId, float expected) {
        Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null && scaleEquals(identity, "pehkui:base", expected);
    }

    private static boolean runtimeSmokeActorAppearanceEquipmentBaseline(EditorState editorState) {
        List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
        return runtimeSmokeActorAppearanceEquipmentBaseline(ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
    }

    private static boolean runtimeSmokeActorAppearanceEquipmentCommitted(EditorState editorState) {
        List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
        return runtimeSmokeActorAppearanceEquipmentCommitted(ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
    }

    /**
     * Baseline and committed differ on every shared field: skin null vs set, scale 1.0 vs 1.5,
     * curios:back length 1 vs 2. A run that never commits cannot pass both.
     */
    private static boolean runtimeSmokeActorAppearanceEquipmentBaseline(Actor actor) {
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null
                && identity.skinFilePath == null
                && scaleEquals(identity, "pehkui:base", 1.0f)
                && stackIs(identity, 0, Items.DIAMOND_SWORD)
                && stackIs(identity, 39, Items.GOLDEN_HELMET)
                && stackIs(identity, 40, Items.SHIELD)
                && curioLength(identity, "curios:back") == 1;
    }

    /**
     * The skin is matched by filename suffix only, so any directory is accepted.
     */
    private static boolean runtimeSmokeActorAppearanceEquipmentCommitted(Actor actor) {
        ActorIdentity identity = actor == null ? null : actor.identity;
        return identity != null
                && identity.skinFilePath != null
                && identity.skinFilePath.endsWith("actor-appearance-equipment.png")
                && scaleEquals(identity, "pehkui:base", 1.5f)
                && stackIs(identity, 0, Items.NETHERITE_SWORD)
                && stackIs(identity, 38, Items.GOLDEN_CHESTPLATE)
                && stackIs(identity, 39, Items.DIAMOND_HELMET)
                && stackIs(identity, 40, Items.GOLDEN_APPLE)
                && curioLength(identity, "curios:back") == 2
                && curioStackIs(identity, "curios:back", 0, Items.ELYTRA)
                && curioStackIs(identity, "curios:back", 1, Items.FIREWORK_ROCKET);
    }

    /**
     * 1.5707964f is π/2 rounded to float, a quarter turn on the second rotation component.
     */
    private static Map<String, BodyPartPose> runtimeSmokeActorPoseFlipRightArmPose() {
        return Map.of("right_arm", new BodyPartPose(
                0f, 1.5707964f, 0f,
                0.35f, 0f, 0f,
                1f, 1f, 1f,
                true,
                Optional.empty(),
                BodyPartPose.Mode.ADDITIVE));
    }
}
