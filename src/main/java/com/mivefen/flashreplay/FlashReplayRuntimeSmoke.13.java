package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Drives two runtime smoke stages, one step per call. Each stage moves through requested,
 * observed, started and finished flags that are only ever set, never cleared. Once finished is
 * set, by success, failure or timeout, the stage does nothing more.
 */
final class FlashReplayRuntimeSmoke
{
    /**
     * The same value sets the replay tick rate when a stage resumes playback.
     */
    private static final int RUNTIME_SMOKE_EXPORT_FPS = 20;

    /**
     * A fixed id lets both stages find, select, key and later remove the same fixture actor across
     * ticks.
     */
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID =
        UUID.fromString("00000000-0000-0000-0000-00000000a506");

    private boolean openReplayFinished;
    private boolean openReplayActorAppearanceEquipmentExportRequested;
    private boolean openReplayActorAppearanceEquipmentExportObserved;
    private boolean openReplayActorAppearanceEquipmentExportStarted;
    private boolean openReplayActorAppearanceEquipmentExportFinished;
    /**
     * Counts only the ticks that fall through to the bottom of the method. Stage transitions
     * return before reaching the increment, so they are not counted.
     */
    private int openReplayActorAppearanceEquipmentExportWaitTicks;
    /**
     * Stays -1 until the keys are authored. Once set, observation waits until the replay tick
     * reaches it.
     */
    private int openReplayActorAppearanceEquipmentExportTick = -1;
    /**
     * Stays -1 until the puppet is observed. When set, the export starts here instead of at the
     * keyed tick.
     */
    private int openReplayActorAppearanceEquipmentExportStartTick = -1;
    private Vector3d openReplayActorAppearanceEquipmentExportActorPosition;
    private Path openReplayActorAppearanceEquipmentExportOutput;
    private boolean openReplayActorRenderModifiersExportRequested;
    private boolean openReplayActorRenderModifiersExportObserved;
    private boolean openReplayActorRenderModifiersExportStarted;
    private boolean openReplayActorRenderModifiersExportFinished;
    private int openReplayActorRenderModifiersExportWaitTicks;
    private int openReplayActorRenderModifiersExportTick = -1;
    private Vector3d openReplayActorRenderModifiersExportActorPosition;
    private Path openReplayActorRenderModifiersExportOutput;

    /**
     * Edits the fixture actor's skin, scale and equipment, keys its motion and equipment a few ticks
     * ahead, waits until the live puppet shows the committed equipment, then exports a short 4K clip
     * and removes the actor once the output validates. Each stage logs; the smoke gives up after 900
     * waiting ticks.
     */
    private void tickOpenReplayActorAppearanceEquipmentExport(Minecraft minecraft, Logger logger)
    {
        // Both success and every failure path set finished, so this guard ends the stage for good.
        if (!openReplayFinished || openReplayActorAppearanceEquipmentExportFinished)
        {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();

        if (replayServer == null || editorState == null)
        {
            return;
        }

        // Runs every tick, before any stage check.
        ReplayUI.suppressTipsForRuntimeSmoke();

        // Authoring happens once and only while the replay UI is active. Until then the method
        // falls through, and the wait counter still advances.
        if (!openReplayActorAppearanceEquipmentExportRequested && ReplayUI.isActive())
        {
            ensureOpenReplayActorPanelFixture();

            // These early returns come before requested is set, so authoring is retried on the
            // next tick. They do not advance the wait counter.
            if (!runtimeSmokeActorPanelFixturePresent(editorState))
            {
                waitForActorAppearanceEquipmentExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorAppearanceEquipmentExportRequested = true;

            ActorPanelState.selectActorForCurrentContext(
                editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();

            // The camera entity is preferred, with the local player as fallback. The actor
            // position and the export camera are both derived from it.
            Entity camera = minecraft.getCameraEntity();

            if (camera == null)
            {
                camera = minecraft.player;
            }

            if (camera == null)
            {
                waitForActorAppearanceEquipmentExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorAppearanceEquipmentExportActorPosition = runtimeSmokeActorExportActorPosition(camera);

            Optional<Path> skinPath =
                ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);

            if (skinPath.isEmpty())
            {
                waitForActorAppearanceEquipmentExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            // The edit goes through the command history under a label rather than mutating the
            // scene directly. It runs before the keys below are written, so the equipment key
            // captures the skin, scale and items set here.
            ActorCommandHistory.editActor(
                editorState,
                OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
                actor ->
                {
                    ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
                    identity.setSkinFromFile(skinPath.get().toString());
                    identity.pehkuiScales.put("pehkui:base", 1.5F);
                    // Indices follow the vanilla player inventory numbering, as the items placed
                    // show: 0 is the first hotbar slot, 38 the chest, 39 the head and 40 the
                    // offhand.
                    identity.inventory[0] = new ItemStack(Items.NETHERITE_SWORD);
                    identity.inventory[38] = new ItemStack(Items.GOLDEN_CHESTPLATE);
                    identity.inventory[39] = new ItemStack(Items.DIAMOND_HELMET);
                    identity.inventory[40] = new ItemStack(Items.GOLDEN_APPLE);
                    identity.curios.put("curios:back", new ItemStack[] {
                        new ItemStack(Items.ELYTRA),
                        new ItemStack(Items.FIREWORK_ROCKET)});
                },
                "Edit actor appearance/equipment");

            // Key the actor a few ticks ahead of the current replay tick.
            int keyframeTick = Math.max(0, replayServer.getReplayTick() + 3);
            // If the actor is missing here, no keys are written. The stage tick is still recorded
            // afterwards.
            ActorSceneAccess.mutate(
                editorState,
                scene ->
                {
                    Actor actor = ActorSceneAccess.find(
                        scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);

                    if (actor == null)
                    {
                        return;
                    }

                    // Both tracks must exist before their indices are read for setKeyframe.
                    actor.tracks.ensureEquipmentTrack(scene);
                    actor.tracks.ensureMotionTrack(scene);

                    // The motion key places the actor at the position derived from the camera.
                    scene.setKeyframe(
                        actor.tracks.motionTrackIndex,
                        keyframeTick,
                        new ActorMotionKeyframe(
                            openReplayActorAppearanceEquipmentExportActorPosition,
                            runtimeSmokeActorExportActorYaw(),
                            0.0F,
                            runtimeSmokeActorExportActorYaw(),
                            false,
                            false,
                            true));

                    // The motion and equipment keys share one tick, so the observed puppet
                    // reflects both at once.
                    scene.setKeyframe(
                        actor.tracks.equipmentTrackIndex,
                        keyframeTick,
                        new ActorEquipmentKeyframe(
                            runtimeSmokeIdentityForWrite(actor).copy()));
                });

            // Observation requires both a matching puppet and the replay having reached this tick.
            openReplayActorAppearanceEquipmentExportTick = keyframeTick;

            // Resume playback at 20 ticks per second.
            replayServer.setDesiredTickRate(RUNTIME_SMOKE_EXPORT_FPS, true);
            // Unpausing lets the replay advance to the keyed tick. Observation pauses it again.
            replayServer.replayPaused = false;

            logger.info(
                "[Flash Replay] Replay Actor Studio appearance/equipment export runtime smoke authored committed equipment keyframe: tick={}",
                openReplayActorAppearanceEquipmentExportTick);
            return;
        }

        Entity puppet =
            replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        // A removed entity counts as absent even if the server still returns it.
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        // A puppet that is not a LivingEntity never matches.
        boolean playbackMatches = puppetPresent
            && puppet instanceof LivingEntity living
            && runtimeSmokeCommittedEquipmentMatches(living);
        int replayTick = replayServer.getReplayTick();

        // The match alone is not enough. The replay must also have reached the keyed tick, so the
        // check reflects playback of the key.
        if (!openReplayActorAppearanceEquipmentExportObserved
            && openReplayActorAppearanceEquipmentExportRequested
            && playbackMatches
            && replayTick >= openReplayActorAppearanceEquipmentExportTick)
        {
            openReplayActorAppearanceEquipmentExportObserved = true;
            // This can be later than the keyed tick. For example, with keys at 103 and the puppet
            // observed at 105, the export starts at 105.
            openReplayActorAppearanceEquipmentExportStartTick = replayTick;
            // Playback is held at the observed tick while the export is set up.
            replayServer.replayPaused = true;
            logger.info(
                "[Flash Replay] Replay Actor Studio appearance/equipment export runtime smoke observed committed equipment before export: tick={}, puppet={}",
                replayTick,
                puppet.getId());
            return;
        }

        // While another export job is running, this branch is skipped and the tick counts toward
        // the timeout.
        if (openReplayActorAppearanceEquipmentExportObserved
            && !openReplayActorAppearanceEquipmentExportStarted
            && !FlashReplay.hasExportJob())
        {
            try
            {
                int startTick =
                    Math.max(0, openReplayActorAppearanceEquipmentExportTick);

                if (openReplayActorAppearanceEquipmentExportStartTick >= 0)
                {
                    startTick = Math.max(
                        0, openReplayActorAppearanceEquipmentExportStartTick);
                }

                // The clip runs two ticks, clamped to the replay length but never shorter than one
                // tick. For example, start 105 with 500 total gives end 107, and start 105 with
                // 105 total gives end 106.
                int endTick = Math.max(startTick + 1,
                    Math.min(replayServer.getTotalReplayTicks(), startTick + 2));
                ExportSettings settings = createRuntimeSmoke4kExportSettings(
                    minecraft,
                    logger,
                    "actor-appearance-equipment-export.mp4",
                    "runtime-smoke-actor-appearance-equipment-export",
                    new RuntimeSmoke4kExportPlan(startTick, endTick, runtimeSmokeActiveExportRef()),
                    runtimeSmokeActorExportCameraPosition(
                        openReplayActorAppearanceEquipmentExportActorPosition),
                    runtimeSmokeActorExportCameraYaw(),
                    runtimeSmokeActorExportCameraPitch());

                // This whole branch always returns. A null settings value or a refused job is
                // retried next tick without advancing the wait counter.
                if (settings == null)
                {
                    return;
                }

                // A null result leaves started false, so the start is attempted again.
                if (FlashReplay.startExportJobIfIdle(settings) != null)
                {
                    openReplayActorAppearanceEquipmentExportStarted = true;
                    openReplayActorAppearanceEquipmentExportOutput = settings.output();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay 4K export runtime smoke started",
                        settings.output());
                }
            }
            catch (Throwable throwable)
            {
                // Any throwable while starting ends the stage.
                openReplayActorAppearanceEquipmentExportFinished = true;
                logger.error(
                    "Replay Actor Studio appearance/equipment export runtime smoke failed to start",
                    throwable);
            }

            return;
        }

        // This checks the output only after the job has finished. A missing or empty file falls
        // through to the wait counter, so a failed export ends by timeout.
        if (openReplayActorAppearanceEquipmentExportStarted
            && openReplayActorAppearanceEquipmentExportOutput != null
            && !FlashReplay.hasExportJob())
        {
            try
            {
                if (Files.isRegularFile(openReplayActorAppearanceEquipmentExportOutput)
                    && Files.size(openReplayActorAppearanceEquipmentExportOutput) > 0L)
                {
                    // Finished is set before validation, so a failed validation also ends the
                    // stage, with the fixture actor left in the scene.
                    openReplayActorAppearanceEquipmentExportFinished = true;

                    if (!validateExport4kDeliverable(openReplayActorAppearanceEquipmentExportOutput, logger))
                    {
                        return;
                    }

                    // The fixture is removed only after the output validates.
                    ActorSceneAccess.mutate(
                        editorState,
                        scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
                    editorState.markSaved();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke exported committed equipment state",
                        openReplayActorAppearanceEquipmentExportOutput);
                    return;
                }
            }
            catch (Throwable throwable)
            {
                // An I/O or other failure while inspecting the output ends the stage.
                openReplayActorAppearanceEquipmentExportFinished = true;
                logger.error(
                    "Replay Actor Studio appearance/equipment export runtime smoke failed to inspect output",
                    throwable);
                return;
            }
        }

        openReplayActorAppearanceEquipmentExportWaitTicks++;

        // Progress is logged at 40, 160 and 320 counted ticks.
        if (openReplayActorAppearanceEquipmentExportWaitTicks == 40
            || openReplayActorAppearanceEquipmentExportWaitTicks == 160
            || openReplayActorAppearanceEquipmentExportWaitTicks == 320)
        {
            waitForActorAppearanceEquipmentExport(
                logger, replayTick, puppetPresent, playbackMatches);
        }

        // This fires on the 901st counted tick. It fires only once, because it sets finished.
        if (openReplayActorAppearanceEquipmentExportWaitTicks > 900)
        {
            openReplayActorAppearanceEquipmentExportFinished = true;
            logger.error(
                "Replay Actor Studio appearance/equipment export runtime smoke timed out; requested={}, observed={}, started={}, tick={}, equipmentTick={}, puppetPresent={}, playbackMatches={}, exportJobActive={}, output={}",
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
    }

    /**
     * Runs the same stages as the appearance and equipment smoke, but edits opacity, tint and
     * glint suppression. The export starts from the keyed tick, because this stage records no
     * observed tick.
     */
    private void tickOpenReplayActorRenderModifiersExport(Minecraft minecraft, Logger logger)
    {
        if (!openReplayFinished || openReplayActorRenderModifiersExportFinished)
        {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();

        if (replayServer == null || editorState == null)
        {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();

        if (!openReplayActorRenderModifiersExportRequested && ReplayUI.isActive())
        {
            ensureOpenReplayActorPanelFixture();

            if (!runtimeSmokeActorPanelFixturePresent(editorState))
            {
                waitForActorRenderModifiersExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorRenderModifiersExportRequested = true;

            ActorPanelState.selectActorForCurrentContext(
                editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();

            Entity camera = minecraft.getCameraEntity();

            if (camera == null)
            {
                camera = minecraft.player;
            }

            if (camera == null)
            {
                waitForActorRenderModifiersExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            openReplayActorRenderModifiersExportActorPosition = runtimeSmokeActorExportActorPosition(camera);

            Optional<Path> skinPath =
                ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);

            if (skinPath.isEmpty())
            {
                waitForActorRenderModifiersExport(
                    logger, replayServer.getReplayTick(), false, false);
                return;
            }

            // Fade and tint the actor, suppress its glint and give it glint items to check the suppression.
            ActorCommandHistory.editActor(
                editorState,
                OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
                actor ->
                {
                    actor.opacity = 0.42F;
                    actor.bodyTint = 0xFFFF7A30;
                    actor.suppressGlint = true;
                    ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
                    identity.setSkinFromFile(skinPath.get().toString());
                    identity.inventory[0] = runtimeSmokeGlintOverrideStack();
                    identity.inventory[39] = runtimeSmokeGlintArmorStack();
                    // Slot 40 is emptied rather than left as it was, so whatever it held before is
                    // not keyed.
                    identity.inventory[40] = ItemStack.EMPTY;
                },
                "Edit actor render modifiers");

            // Key the actor a few ticks ahead of the current replay tick.
            int keyframeTick = Math.max(0, replayServer.getReplayTick() + 3);
            ActorSceneAccess.mutate(
                editorState,
                scene ->
                {
                    Actor actor = ActorSceneAccess.find(
                        scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);

                    if (actor == null)
                    {
                        return;
                    }

                    actor.tracks.ensureEquipmentTrack(scene);
                    actor.tracks.ensureMotionTrack(scene);
                    scene.setKeyframe(
                        actor.tracks.motionTrackIndex,
                        keyframeTick,
                        new ActorMotionKeyframe(
                            openReplayActorRenderModifiersExportActorPosition,
                            runtimeSmokeActorExportActorYaw(),
                            0.0F,
                            runtimeSmokeActorExportActorYaw(),
                            false,
                            false,
                            true));
                    scene.setKeyframe(
                        actor.tracks.equipmentTrackIndex,
                        keyframeTick,
                        new ActorEquipmentKeyframe(
                            runtimeSmokeIdentityForWrite(actor).copy()));
                });

            openReplayActorRenderModifiersExportTick = keyframeTick;

            // Resume playback at 20 ticks per second.
            replayServer.setDesiredTickRate(RUNTIME_SMOKE_EXPORT_FPS, true);
            replayServer.replayPaused = false;

            logger.info(
                "[Flash Replay] Replay Actor Studio render modifiers export runtime smoke authored faded non-glint actor keyframe: tick={}",
                openReplayActorRenderModifiersExportTick);
            return;
        }

        Entity puppet =
            replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        // Unlike the equipment check, this match also consults the editor state.
        boolean renderStateMatches = puppetPresent
            && puppet instanceof LivingEntity living
            && runtimeSmokeRenderModifierEquipmentMatches(editorState, living);
        int replayTick = replayServer.getReplayTick();

        if (!openReplayActorRenderModifiersExportObserved
            && openReplayActorRenderModifiersExportRequested
            && renderStateMatches
            && replayTick >= openReplayActorRenderModifiersExportTick)
        {
            openReplayActorRenderModifiersExportObserved = true;
            // Unlike the equipment stage, the observed tick is not stored here.
            replayServer.replayPaused = true;
            logger.info(
                "[Flash Replay] Replay Actor Studio render modifiers export runtime smoke observed live faded non-glint actor: tick={}, puppet={}",
                replayTick,
                puppet.getId());
            return;
        }

        if (openReplayActorRenderModifiersExportObserved
            && !openReplayActorRenderModifiersExportStarted
            && !FlashReplay.hasExportJob())
        {
            try
            {
                // The export starts at the keyed tick even if the puppet was observed later.
                int startTick = Math.max(0, openReplayActorRenderModifiersExportTick);
                int endTick = Math.max(startTick + 1,
                    Math.min(replayServer.getTotalReplayTicks(), startTick + 2));
                ExportSettings settings = createRuntimeSmoke4kExportSettings(
                    minecraft,
                    logger,
                    "actor-render-modifiers-export.mp4",
                    "runtime-smoke-actor-render-modifiers-export",
                    new RuntimeSmoke4kExportPlan(startTick, endTick, runtimeSmokeActiveExportRef()),
                    runtimeSmokeActorExportCameraPosition(
                        openReplayActorRenderModifiersExportActorPosition),
                    runtimeSmokeActorExportCameraYaw(),
                    runtimeSmokeActorExportCameraPitch());

                if (settings == null)
                {
                    return;
                }

                if (FlashReplay.startExportJobIfIdle(settings) != null)
                {
                    openReplayActorRenderModifiersExportStarted = true;
                    openReplayActorRenderModifiersExportOutput = settings.output();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay 4K export runtime smoke started",
                        settings.output());
                }
            }
            catch (Throwable throwable)
            {
                openReplayActorRenderModifiersExportFinished = true;
                logger.error(
                    "Replay Actor Studio render modifiers export runtime smoke failed to start",
                    throwable);
            }

            return;
        }

        if (openReplayActorRenderModifiersExportStarted
            && openReplayActorRenderModifiersExportOutput != null
            && !FlashReplay.hasExportJob())
        {
            try
            {
                if (Files.isRegularFile(openReplayActorRenderModifiersExportOutput)
                    && Files.size(openReplayActorRenderModifiersExportOutput) > 0L)
                {
                    // As in the equipment stage, a failed validation still ends the stage and
                    // leaves the actor in place.
                    openReplayActorRenderModifiersExportFinished = true;

                    if (!validateExport4kDeliverable(openReplayActorRenderModifiersExportOutput, logger))
                    {
                        return;
                    }

                    ActorSceneAccess.mutate(
                        editorState,
                        scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
                    editorState.markSaved();
                    logger.info(
                        "{}: {}",
                        "[Flash Replay] Replay Actor Studio render modifiers runtime smoke exported faded non-glint actor state",
                        openReplayActorRenderModifiersExportOutput);
                    return;
                }
            }
            catch (Throwable throwable)
            {
                openReplayActorRenderModifiersExportFinished = true;
                logger.error(
                    "Replay Actor Studio render modifiers export runtime smoke failed to inspect output",
                    throwable);
                return;
            }
        }

        // Counts waiting, export running and missing output alike, so 900 also bounds the export
        // itself.
        openReplayActorRenderModifiersExportWaitTicks++;

        if (openReplayActorRenderModifiersExportWaitTicks == 40
            || openReplayActorRenderModifiersExportWaitTicks == 160
            || openReplayActorRenderModifiersExportWaitTicks == 320)
        {
            waitForActorRenderModifiersExport(
                logger, replayTick, puppetPresent, renderStateMatches);
        }

        if (openReplayActorRenderModifiersExportWaitTicks > 900)
        {
            openReplayActorRenderModifiersExportFinished = true;
            logger.error(
                "Replay Actor Studio render modifiers export runtime smoke timed out; requested={}, observed={}, started={}, tick={}, modifierTick={}, puppetPresent={}, renderStateMatches={}, exportJobActive={}, output={}",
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
    }

    /**
     * The tick range and cinematic reference for one smoke export. Both callers pass an endTick at
     * least one above startTick.
     */
    record RuntimeSmoke4kExportPlan(
        int startTick,
        int endTick,
        ExportCinematicRef cinematicRef)
    {
    }
}
