package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.placement.ActorPlacementConfig;
import com.mivefen.flashreplay.compat.pehkui.PehkuiScaleSync;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorPlacementSection;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorTracksSection;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.FMLPaths;
import org.joml.Vector3d;
import org.slf4j.Logger;

// Runtime smoke checks for the replay actor editor: actor placement, appearance render state,
// and pose flip, along with their wait-state logging.
final class FlashReplayRuntimeSmoke {
    /**
     * A fixed id lets each tick find the same fixture actor in the scene and in the per-actor
     * override maps.
     */
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a506");
    private static final UUID OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a508");

    private boolean openReplayFinished;
    private int openReplayActorAppearanceEquipmentCommitWaitTicks;
    private boolean openReplayActorAppearanceRenderStateRequested;
    private int openReplayActorAppearanceRenderStateWaitTicks;
    private boolean openReplayActorPlacementRequested;
    private boolean openReplayActorPlacementFinished;
    private int openReplayActorPlacementWaitTicks;
    private boolean openReplayActorPoseFlipRequested;
    private boolean openReplayActorPoseFlipFinished;
    /**
     * -1 means no keyframe tick has been chosen yet. The value is only used in the failure log.
     */
    private int openReplayActorPoseFlipTick = -1;

    private void tickOpenReplayActorPlacement(Logger logger) {
        if (!this.openReplayFinished || this.openReplayActorPlacementFinished) return;
        ReplayUI.suppressTipsForRuntimeSmoke();
        // The windows and fixtures are requested once; the requested flag stops later ticks from
        // resetting the render markers again.
        if (shouldRequestReplayEditorUiWindows(this.openReplayFinished, this.openReplayActorPlacementFinished, ReplayUI.isActive(), this.openReplayActorPlacementRequested)) {
            this.openReplayActorPlacementRequested = true;
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorPlacementSection.resetRuntimeSmokeRenderedPlacementControls();
            ensureOpenReplayActorPanelFixture();
            // The blocker actor exists only in the blocked scenario. It is removed again once the
            // blocked preview has been seen.
            if (isOpenReplayActorPlacementBlockedScenario()) {
                ensureOpenReplayActorPlacementBlockerFixture();
            }
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorPlacement(logger, false, false, false);
            return;
        }
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        ActorPlacementSection.requestRuntimeSmokePlacementPopup();
        boolean placementRendered = ActorPlacementSection.hasRuntimeSmokeRenderedPlacementControls();
        boolean placementPreviewRendered = ActorPlacementSection.hasRuntimeSmokeRenderedPlacementPreview();
        boolean actorDetailsRendered = ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails();
        // All three UI parts must have rendered before placement is tested; until then the tick
        // only counts toward the timeout.
        if (!placementRendered || !placementPreviewRendered || !actorDetailsRendered) {
            waitForActorPlacement(logger, placementRendered, placementPreviewRendered, actorDetailsRendered);
            return;
        }
        // In the blocked scenario nothing is placed. The check passes when the preview shows as
        // blocked and the commit control is disabled; otherwise it keeps waiting.
        if (isOpenReplayActorPlacementBlockedScenario()) {
            boolean blockedPreviewRendered = ActorPlacementSection.hasRuntimeSmokeRenderedBlockedPlacementPreview();
            boolean commitDisabled = ActorPlacementSection.hasRuntimeSmokeDisabledPlacementCommit();
            if (blockedPreviewRendered && commitDisabled) {
                // The blocker is removed before the state is marked saved, so the fixture scene is
                // left without it.
                ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID));
                this.openReplayActorPlacementFinished = true;
                editorState.markSaved();
                logger.info("{}: blockedPreviewRendered={}, commitDisabled={}",
                    "[Flash Replay] Replay Actor Studio placement runtime smoke blocked occupied preview row",
                    blockedPreviewRendered, commitDisabled);
                return;
            }
            waitForActorPlacement(logger, placementRendered, placementPreviewRendered, actorDetailsRendered);
            return;
        }
        // Lambdas may only capture effectively final locals, so results leave the mutate callbacks
        // through one-element arrays and an AtomicReference.
        boolean[] verified = new boolean[]{false};
        int[] startingCount = new int[]{0};
        AtomicReference<Optional<Vector3d>> sourcePosition = new AtomicReference<>(Optional.empty());
        ActorSceneAccess.mutate(editorState, scene -> {
            startingCount[0] = scene.actors().size();
            // The source position is read before placement so the expected offsets are measured
            // from the unmoved actor.
            sourcePosition.set(runtimeSmokeActorFirstMotionPosition(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
        });
        // ActorPlacementConfig.line(2, 2.0) is expected to create two copies stepped 2.0 along x
        // from the source. For a source at (10, 64, 5), the checks below expect (12, 64, 5) and
        // (14, 64, 5).
        List<UUID> created = ActorCommandHistory.placeActors(editorState, List.of(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID), ActorPlacementConfig.line(2, 2.0));
        ActorSceneAccess.mutate(editorState, scene -> {
            Optional<Vector3d> source = sourcePosition.get();
            Optional<Vector3d> first = created.size() > 0 ? runtimeSmokeActorFirstMotionPosition(scene, created.get(0)) : Optional.empty();
            Optional<Vector3d> second = created.size() > 1 ? runtimeSmokeActorFirstMotionPosition(scene, created.get(1)) : Optional.empty();
            boolean positionsMatch = source.isPresent()
                && first.isPresent()
                && second.isPresent()
                && runtimeSmokeVectorEquals(first.get(), new Vector3d(source.get()).add(2.0, 0.0, 0.0))
                && runtimeSmokeVectorEquals(second.get(), new Vector3d(source.get()).add(4.0, 0.0, 0.0));
            // The count check requires that placement added exactly the returned actors and
            // nothing else.
            boolean createdPresent = created.size() == 2
                && ActorSceneAccess.find(scene.actors(), created.get(0)) != null
                && ActorSceneAccess.find(scene.actors(), created.get(1)) != null
                && scene.actors().size() == startingCount[0] + created.size();
            // One undo must remove both placed actors and bring the actor count back to
            // startingCount. The undo runs inside the same mutate so the checks read the scene it
            // just changed.
            scene.undo(description -> {});
            boolean undone = created.stream().noneMatch(id -> ActorSceneAccess.find(scene.actors(), id) != null)
                && scene.actors().size() == startingCount[0];
            verified[0] = createdPresent && positionsMatch && undone;
        });
        // Finished is set whether or not verification passed, so the placement check runs to
        // completion only once.
        this.openReplayActorPlacementFinished = true;
        if (verified[0]) {
            editorState.markSaved();
            logger.info("{}: created={}", "[Flash Replay] Replay Actor Studio placement runtime smoke placed and undid actor crowd", created.size());
        } else {
            logger.error("Replay Actor Studio placement runtime smoke failed: created={}, sourcePresent={}, startingCount={}",
                created.size(), sourcePosition.get().isPresent(), startingCount[0]);
        }
    }

    /**
     * Takes the keyframe with the lowest tick on the motion track. It returns empty when the
     * actor, the track or its keyframes are missing, or when that first keyframe is not a motion
     * keyframe.
     */
    private static Optional<Vector3d> runtimeSmokeActorFirstMotionPosition(EditorScene scene, UUID actorId) {
        Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        if (actor == null) return Optional.empty();
        KeyframeTrack track = actor.tracks.getMotionTrack(scene);
        if (track == null || track.keyframesByTick.isEmpty()) return Optional.empty();
        Keyframe first = track.keyframesByTick.firstEntry().getValue();
        // Copies the position so later scene edits or undo cannot change the value held by the
        // caller.
        if (first instanceof ActorMotionKeyframe motion) return Optional.of(new Vector3d(motion.position));
        return Optional.empty();
    }

    /**
     * Absolute tolerance of 1e-6 on each axis. For example, 12.0000004 matches 12.0, but 12.00001
     * does not.
     */
    private static boolean runtimeSmokeVectorEquals(Vector3d actual, Vector3d expected) {
        return Math.abs(actual.x - expected.x) < 0.000001
            && Math.abs(actual.y - expected.y) < 0.000001
            && Math.abs(actual.z - expected.z) < 0.000001;
    }

    /**
     * Counts calls, not elapsed time. It logs progress at 40, 160 and 320, and gives up on the
     * 521st call. The counter is never reset here.
     */
    private void waitForActorPlacement(Logger logger, boolean placementRendered, boolean placementPreviewRendered, boolean actorDetailsRendered) {
        this.openReplayActorPlacementWaitTicks++;
        if (this.openReplayActorPlacementWaitTicks == 40
            || this.openReplayActorPlacementWaitTicks == 160
            || this.openReplayActorPlacementWaitTicks == 320) {
            logger.info("[Flash Replay] Replay Actor Studio placement runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, placementRendered={}, placementPreviewRendered={}, actorDetailsRendered={}",
                ReplayUI.isActive(),
                FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                ActorPanelState.SELECTION.primary(),
                placementRendered,
                placementPreviewRendered,
                actorDetailsRendered);
        }
        if (this.openReplayActorPlacementWaitTicks > 520) {
            this.openReplayActorPlacementFinished = true;
            logger.error("Replay Actor Studio placement runtime smoke timed out; requested={}, placementRendered={}, placementPreviewRendered={}, actorDetailsRendered={}, actorPresent={}",
                this.openReplayActorPlacementRequested,
                placementRendered,
                placementPreviewRendered,
                actorDetailsRendered,
                EditorStateManager.getCurrent() != null && runtimeSmokeActorPanelFixturePresent(EditorStateManager.getCurrent()));
        }
    }

    /**
     * This path sits under runtime-smoke directly, not under flashreplay/runtime-smoke like the
     * render-state files.
     */
    private static Optional<Path> ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(Logger logger) {
        return ensureRuntimeSmokeSkinFile(
            FMLPaths.GAMEDIR.get().resolve("runtime-smoke/actor-appearance-equipment.png"),
            logger);
    }

    private static Optional<Path> ensureRuntimeSmokeActorRenderStateSkinFile(Logger logger) {
        return ensureRuntimeSmokeSkinFile(
            FMLPaths.GAMEDIR.get().resolve("flashreplay/runtime-smoke/actor-render-state-skin.png"),
            logger);
    }

    /**
     * Unlike the skin files, the cape is rewritten on every call. It has four 32x32 quadrants, and
     * the top-left and bottom-right quadrants share a colour.
     */
    private static Optional<Path> ensureRuntimeSmokeActorCapeTextureFile(Logger logger) {
        Path path = FMLPaths.GAMEDIR.get().resolve("flashreplay/runtime-smoke/actor-render-state-cape.png");
        try {
            Files.createDirectories(path.getParent());
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    int shade = y < 32
                        ? (x < 32 ? 0xFFFF2AFD : 0xFFFFE45C)
                        : (x < 32 ? 0xFF7C1DFF : 0xFFFF2AFD);
                    image.setRGB(x, y, shade);
                }
            }
            ImageIO.write(image, "png", path.toFile());
            return Optional.of(path);
        } catch (Exception e) {
            logger.error("Replay Actor Studio appearance runtime smoke could not prepare cape texture file", e);
            return Optional.empty();
        }
    }

    /**
     * An existing file at the path is reused as it is; an image is generated only when no regular
     * file exists. Any failure is logged and returns empty.
     */
    private static Optional<Path> ensureRuntimeSmokeSkinFile(Path path, Logger logger) {
        try {
            Files.createDirectories(path.getParent());
            if (!Files.isRegularFile(path)) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        // An 8x8 checkerboard. Pixel (9, 3) falls in cell 1 + 0 = 1, which is odd,
                        // so it gets the second colour.
                        int shade = ((x / 8) + (y / 8)) % 2 == 0 ? 0xFF4EA3FF : 0xFF1F2937;
                        image.setRGB(x, y, shade);
                    }
                }
                ImageIO.write(image, "png", path.toFile());
            }
            return Optional.of(path);
        } catch (Exception e) {
            logger.error("Replay Actor Studio appearance runtime smoke could not prepare skin file", e);
            return Optional.empty();
        }
    }

    /**
     * Passes only for the fixture actor's puppet, and only when all four overrides and the Pehkui
     * scale cache are present.
     */
    private static boolean runtimeSmokeActorAppearanceRenderStateMatches(EditorState editorState, Entity puppet) {
        if (editorState == null || puppet == null || !OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID.equals(puppet.getUUID())) return false;
        UUID id = puppet.getUUID();
        FilePlayerSkin skin = editorState.actorSkinOverrideFromFile.get(id);
        FilePlayerSkin cape = editorState.actorCapeOverrideFromFile.get(id);
        Map<String, Integer> curios = editorState.actorCuriosSlotCounts.get(id);
        Map<String, Float> scales = editorState.actorPehkuiScales.get(id);
        // The Map.of comparison is exact, so any curios slot other than curios:back=2 fails the
        // match. The 1.5F scale compare is exact too, which works because 1.5 is representable in
        // a float.
        return skin != null
            && cape != null
            && skin.pathToSkin().endsWith("actor-render-state-skin.png")
            && cape.pathToSkin().endsWith("actor-render-state-cape.png")
            && Map.of("curios:back", 2).equals(curios)
            && scales != null
            && Float.valueOf(1.5F).equals(scales.get("pehkui:base"))
            && PehkuiScaleSync.hasCachedActorScales(id);
    }

    /**
     * This method only logs, at 40, 160 and 320 calls. It never ends the smoke, so any time limit
     * has to come from the caller.
     */
    private void waitForActorAppearanceRenderState(Logger logger, int replayTick, boolean puppetPresent, boolean renderStateMatches) {
        this.openReplayActorAppearanceRenderStateWaitTicks++;
        if (this.openReplayActorAppearanceRenderStateWaitTicks == 40
            || this.openReplayActorAppearanceRenderStateWaitTicks == 160
            || this.openReplayActorAppearanceRenderStateWaitTicks == 320) {
            EditorState editorState = EditorStateManager.getCurrent();
            logger.info("[Flash Replay] Replay Actor Studio appearance render-state runtime smoke waiting; requested={}, tick={}, puppetPresent={}, renderStateMatches={}, skin={}, cape={}, curios={}, pehkui={}, cache={}",
                this.openReplayActorAppearanceRenderStateRequested,
                replayTick,
                puppetPresent,
                renderStateMatches,
                editorState != null && editorState.actorSkinOverrideFromFile.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                editorState != null && editorState.actorCapeOverrideFromFile.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                editorState != null && editorState.actorCuriosSlotCounts.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                editorState != null && editorState.actorPehkuiScales.containsKey(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID),
                PehkuiScaleSync.hasCachedActorScales(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
        }
    }

    private void tickOpenReplayActorPoseFlip(Logger logger) {
        if (!this.openReplayFinished || this.openReplayActorPoseFlipFinished) return;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (shouldRequestReplayEditorUiWindows(this.openReplayFinished, this.openReplayActorPoseFlipFinished, ReplayUI.isActive(), this.openReplayActorPoseFlipRequested)) {
            this.openReplayActorPoseFlipRequested = true;
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorTracksSection.resetRuntimeSmokeRenderedPoseFlipControls();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        // Unlike the placement check, the fixture is ensured on every tick, not only when the
        // windows are first requested.
        ensureOpenReplayActorPanelFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorPoseFlip(logger, false, false, false, false);
            return;
        }
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
        ActorTracksSection.requestRuntimeSmokePoseEditorOpen();
        boolean actorDetailsRendered = ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails();
        boolean poseFlipControlsRendered = ActorTracksSection.hasRuntimeSmokeRenderedPoseFlipControls();
        if (!actorDetailsRendered || !poseFlipControlsRendered) {
            waitForActorPoseFlip(logger, actorDetailsRendered, poseFlipControlsRendered, false, false);
            return;
        }
        // Clamps a negative replay tick to 0, so the keyframe never lands before tick 0.
        int keyframeTick = Math.max(0, replayServer.getReplayTick());
        this.openReplayActorPoseFlipTick = keyframeTick;
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (live == null) return;
            live.tracks.ensurePoseTrack(scene);
            // The pose keyframe is written again on every tick that reaches this point, so the
            // checks always start from the same known pose at keyframeTick.
            scene.setKeyframe(live.tracks.poseTrackIndex, keyframeTick, new ActorPoseKeyframe(runtimeSmokeActorPoseFlipRightArmPose()));
        });
        // If the seeded pose does not read back, the flip is not attempted and the next tick tries
        // again.
        boolean seeded = runtimeSmokeActorPoseFlipOriginal(editorState, keyframeTick);
        if (!seeded) {
            waitForActorPoseFlip(logger, actorDetailsRendered, poseFlipControlsRendered, false, false);
            return;
        }
        ActorCommandHistory.flipActorPose(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick, Set.of("right_arm", "left_arm"));
        boolean mirrored = runtimeSmokeActorPoseFlipMirrored(editorState, keyframeTick);
        boolean[] undone = new boolean[]{false};
        boolean[] redone = new boolean[]{false};
        boolean[] restored = new boolean[]{false};
        // The order undo, redo, undo matters. Each step is checked against the state it should
        // produce, and ending on undo leaves the actor back on the seeded pose.
        ActorSceneAccess.mutate(editorState, scene -> {
            scene.undo(description -> {});
            undone[0] = runtimeSmokeActorPoseFlipOriginal(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick);
            scene.redo(description -> {});
            redone[0] = runtimeSmokeActorPoseFlipMirrored(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick);
            scene.undo(description -> {});
            restored[0] = runtimeSmokeActorPoseFlipOriginal(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, keyframeTick);
        });
        // Any failed step ends the pose flip smoke for good. There is no retry once the flip has
        // been applied.
        if (!mirrored || !undone[0] || !redone[0] || !restored[0]) {
            this.openReplayActorPoseFlipFinished = true;
            logger.error("Replay Actor Studio pose flip runtime smoke failed: tick={}, actorDetailsRendered={}, poseFlipControlsRendered={}, seeded={}, mirrored={}, undone={}, redone={}, restored={}",
                this.openReplayActorPoseFlipTick,
                actorDetailsRendered,
                poseFlipControlsRendered,
                seeded,
                mirrored,
                undone[0],
                redone[0],
                restored[0]);
            return;
        }
        this.openReplayActorPoseFlipFinished = true;
        editorState.markSaved();
        logger.info("[Flash Replay] Replay Actor Studio pose flip runtime smoke flipped mirrored pose and restored undo");
    }

    /**
     * Logs at 40 and 200 calls only. It sets no finished flag and has no time limit.
     */
    private void waitForActorAppearanceEquipmentCommit(Logger logger, boolean committed, boolean undone, boolean redone) {
        this.openReplayActorAppearanceEquipmentCommitWaitTicks++;
        if (this.openReplayActorAppearanceEquipmentCommitWaitTicks == 40
            || this.openReplayActorAppearanceEquipmentCommitWaitTicks == 200) {
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment commit runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, committed={}, undone={}, redone={}",
                ReplayUI.isActive(),
                FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                ActorPanelState.SELECTION.primary(),
                committed,
                undone,
                redone);
        }
    }
}
