package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.editor.ui.actor.ActorIdentitySection;
import com.mivefen.flashreplay.editor.ui.actor.ActorInventoryGrid;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.actor.ActorTracksSection;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import org.slf4j.Logger;

// Runtime smoke checks for the replay actor's appearance and equipment: opening the UI,
// committing edits with undo and redo, and confirming the edits play back on the live actor.
final class FlashReplayRuntimeSmoke {
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a506");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a507");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50b");

    private boolean openReplayFinished;
    private boolean openReplayActorAppearanceEquipmentRequested;
    private boolean openReplayActorAppearanceEquipmentFinished;
    private int openReplayActorAppearanceEquipmentWaitTicks;
    private boolean openReplayActorAppearanceEquipmentCommitRequested;
    private boolean openReplayActorAppearanceEquipmentCommitFinished;
    private boolean openReplayActorAppearanceEquipmentPlaybackRequested;
    private boolean openReplayActorAppearanceEquipmentPlaybackObserved;
    private boolean openReplayActorAppearanceEquipmentPlaybackCleanupRequested;
    private boolean openReplayActorAppearanceEquipmentPlaybackFinished;
    private int openReplayActorAppearanceEquipmentPlaybackWaitTicks;
    /**
     * Stays -1 until the playback keyframe has been authored, and then holds that keyframe's tick.
     */
    private int openReplayActorAppearanceEquipmentPlaybackTick = -1;

    private static boolean runtimeSmokeActorDesignReferenceSelectionActive() {
        // The reference selection must be exactly these three actors, with the actor-panel fixture
        // as the primary.
        return ActorPanelState.SELECTION.size() == 3
                && ActorPanelState.SELECTION.isSelected(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID)
                && ActorPanelState.SELECTION.isSelected(OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID)
                && ActorPanelState.SELECTION.isSelected(OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID)
                && ActorPanelState.SELECTION.isPrimary(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
    }

    private void tickOpenReplayActorAppearanceEquipment(Logger logger) {
        // Runs only after the replay has opened, and stops once this check has finished.
        if (!openReplayFinished || openReplayActorAppearanceEquipmentFinished) {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();
        if (shouldRequestReplayEditorUiWindows(openReplayFinished, openReplayActorAppearanceEquipmentFinished, ReplayUI.isActive(), openReplayActorAppearanceEquipmentRequested)) {
            openReplayActorAppearanceEquipmentRequested = true;
            // Clears the rendered flags before opening the window, so controls drawn before this
            // request do not count as rendered.
            ActorPanelWindow.resetRuntimeSmokeRenderedSelectedActorDetails();
            ActorIdentitySection.resetRuntimeSmokeRenderedAppearanceControls();
            ActorInventoryGrid.resetRuntimeSmokeRenderedEquipmentControls();
            ActorTracksSection.resetRuntimeSmokeRenderedEquipmentAuthoringControls();
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        ensureOpenReplayActorPanelFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        // The actor is reselected every tick until the check finishes, so a selection change in
        // between does not leave the details panel showing another actor.
        if (editorState != null && runtimeSmokeActorPanelFixturePresent(editorState)) {
            ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();
        }

        boolean appearanceRendered = ActorIdentitySection.hasRuntimeSmokeRenderedAppearanceControls();
        boolean equipmentRendered = ActorInventoryGrid.hasRuntimeSmokeRenderedEquipmentControls();
        boolean trackAuthoringRendered = ActorTracksSection.hasRuntimeSmokeRenderedEquipmentAuthoringControls();
        // Requests one tab at a time in a fixed order: identity, then inventory, then tracks. A
        // tab is requested only until its controls report having rendered.
        if (!appearanceRendered) {
            ActorPanelWindow.requestRuntimeSmokeIdentityTab();
        } else if (!equipmentRendered) {
            ActorPanelWindow.requestRuntimeSmokeInventoryTab();
        } else if (!trackAuthoringRendered) {
            ActorPanelWindow.requestRuntimeSmokeTracksTab();
        }
        if (appearanceRendered && equipmentRendered && trackAuthoringRendered && ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails()) {
            openReplayActorAppearanceEquipmentFinished = true;
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke rendered identity, inventory, and track authoring UI");
            return;
        }

        openReplayActorAppearanceEquipmentWaitTicks++;
        // Logs progress only at 40 and 200 waiting ticks. This method has no timeout and keeps
        // waiting until every section has rendered.
        if (openReplayActorAppearanceEquipmentWaitTicks == 40 || openReplayActorAppearanceEquipmentWaitTicks == 200) {
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke waiting; replayUiActive={}, actorWindowOpen={}, primary={}, appearanceRendered={}, equipmentRendered={}, trackAuthoringRendered={}, actorDetailsRendered={}",
                    ReplayUI.isActive(),
                    FlashReplay.getConfig().internal.openedWindows.contains("actors"),
                    ActorPanelState.SELECTION.primary(),
                    appearanceRendered,
                    equipmentRendered,
                    trackAuthoringRendered,
                    ActorPanelWindow.hasRuntimeSmokeRenderedSelectedActorDetails());
        }
    }

    private void tickOpenReplayActorAppearanceEquipmentCommit(Logger logger) {
        if (!openReplayFinished || openReplayActorAppearanceEquipmentCommitFinished) {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();
        if (shouldRequestReplayEditorUiWindows(openReplayFinished, openReplayActorAppearanceEquipmentCommitFinished, ReplayUI.isActive(), openReplayActorAppearanceEquipmentCommitRequested)) {
            openReplayActorAppearanceEquipmentCommitRequested = true;
            FlashReplay.getConfig().internal.openedWindows.add("actors");
        }
        ensureOpenReplayActorPanelFixture();
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null || !runtimeSmokeActorPanelFixturePresent(editorState)) {
            waitForActorAppearanceEquipmentCommit(logger, false, false, false);
            return;
        }

        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        ActorPanelState.closeItemPicker();
        // Edits only start from the known baseline. Otherwise the commit and undo checks would
        // compare against the wrong starting state, so this waits and retries on the next tick.
        boolean baselineBefore = runtimeSmokeActorAppearanceEquipmentBaseline(editorState);
        if (!baselineBefore) {
            waitForActorAppearanceEquipmentCommit(logger, false, false, false);
            return;
        }

        Optional<Path> skinPath = ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);
        if (skinPath.isEmpty()) {
            waitForActorAppearanceEquipmentCommit(logger, false, false, false);
            return;
        }

        ActorCommandHistory.editActor(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, actor -> {
            ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
            identity.setSkinFromFile(skinPath.get().toString());
            identity.pehkuiScales.put("pehkui:base", 1.5f);
            // The item kinds match the vanilla player slot layout: 0 is a hotbar slot, 38 the
            // chest, 39 the head and 40 the offhand.
            identity.inventory[0] = new net.minecraft.world.item.ItemStack(Items.NETHERITE_SWORD);
            identity.inventory[38] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_CHESTPLATE);
            identity.inventory[39] = new net.minecraft.world.item.ItemStack(Items.DIAMOND_HELMET);
            identity.inventory[40] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_APPLE);
            identity.curios.put("curios:back", new net.minecraft.world.item.ItemStack[] {
                    new net.minecraft.world.item.ItemStack(Items.ELYTRA),
                    new net.minecraft.world.item.ItemStack(Items.FIREWORK_ROCKET)
            });
        }, "Edit actor appearance/equipment");
        // Read right after editActor, before undo, so it reflects the committed edit.
        boolean committed = runtimeSmokeActorAppearanceEquipmentCommitted(editorState);

        // Single-element arrays let the mutate lambda report results, because Java lambdas can
        // only capture effectively final locals.
        boolean[] undone = new boolean[] {false};
        boolean[] redone = new boolean[] {false};
        // Undo and redo run inside one mutate, in this order. After undo the actor must match the
        // baseline again, and redo must bring back exactly the edit undo removed. Swapping the
        // steps or checking outside the mutate would test a different state.
        ActorSceneAccess.mutate(editorState, scene -> {
            scene.undo(ignored -> {
            });
            Actor undoneActor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            undone[0] = runtimeSmokeActorAppearanceEquipmentBaseline(undoneActor);
            scene.redo(ignored -> {
            });
            Actor redoneActor = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            redone[0] = runtimeSmokeActorAppearanceEquipmentCommitted(redoneActor);
        });

        // A failed check still marks the commit smoke finished, so it logs the failure once
        // instead of retrying each tick.
        if (!committed || !undone[0] || !redone[0]) {
            logger.error("Replay Actor Studio appearance/equipment commit runtime smoke failed: baselineBefore={}, committed={}, undone={}, redone={}",
                    baselineBefore,
                    committed,
                    undone[0],
                    redone[0]);
            openReplayActorAppearanceEquipmentCommitFinished = true;
            return;
        }

        openReplayActorAppearanceEquipmentCommitFinished = true;
        // Marks the state saved only after a successful commit, undo and redo.
        editorState.markSaved();
        logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke committed undoable identity and inventory edits");
    }

    private void tickOpenReplayActorAppearanceEquipmentPlayback(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorAppearanceEquipmentPlaybackFinished) {
            return;
        }

        ReplayServer replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null) {
            return;
        }

        ReplayUI.suppressTipsForRuntimeSmoke();
        // Authoring happens at most once per run. A missing fixture returns before the requested
        // flag is set, so it is retried on the next tick.
        if (!openReplayActorAppearanceEquipmentPlaybackRequested && ReplayUI.isActive()) {
            ensureOpenReplayActorPanelFixture();
            if (!runtimeSmokeActorPanelFixturePresent(editorState)) {
                waitForActorAppearanceEquipmentPlayback(logger, replayServer.getReplayTick(), false, false);
                return;
            }
            // The flag is set before the skin lookup, so a missing skin file is not retried. The
            // run then falls through to observation and waits out the timeout.
            openReplayActorAppearanceEquipmentPlaybackRequested = true;
            ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            ActorPanelState.closeItemPicker();
            Optional<Path> skinPath = ensureRuntimeSmokeActorAppearanceEquipmentSkinFile(logger);
            if (skinPath.isEmpty()) {
                waitForActorAppearanceEquipmentPlayback(logger, replayServer.getReplayTick(), false, false);
                return;
            }
            ActorCommandHistory.editActor(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, actor -> {
                ActorIdentity identity = runtimeSmokeIdentityForWrite(actor);
                identity.setSkinFromFile(skinPath.get().toString());
                identity.pehkuiScales.put("pehkui:base", 1.5f);
                identity.inventory[0] = new net.minecraft.world.item.ItemStack(Items.NETHERITE_SWORD);
                identity.inventory[38] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_CHESTPLATE);
                identity.inventory[39] = new net.minecraft.world.item.ItemStack(Items.DIAMOND_HELMET);
                identity.inventory[40] = new net.minecraft.world.item.ItemStack(Items.GOLDEN_APPLE);
                identity.curios.put("curios:back", new net.minecraft.world.item.ItemStack[] {
                        new net.minecraft.world.item.ItemStack(Items.ELYTRA),
                        new net.minecraft.world.item.ItemStack(Items.FIREWORK_ROCKET)
                });
            }, "Edit actor appearance/equipment");
            // Places the keyframe three ticks ahead of the current replay tick so playback reaches
            // it only after unpausing below. For example, tick 100 gives 103. The clamp keeps it
            // at 0 or above if the reported tick is negative.
            int keyframeTick = Math.max(0, replayServer.getReplayTick() + 3);
            ActorSceneAccess.mutate(editorState, scene -> {
                Actor live = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
                if (live == null) {
                    return;
                }
                live.tracks.ensureEquipmentTrack(scene);
                scene.setKeyframe(live.tracks.equipmentTrackIndex,
                        keyframeTick,
                        new ActorEquipmentKeyframe(runtimeSmokeIdentityForWrite(live).copy()));
            });
            openReplayActorAppearanceEquipmentPlaybackTick = keyframeTick;
            // Playback is unpaused at 20 ticks per second so the replay advances up to and past
            // the keyframe tick.
            replayServer.setDesiredTickRate(20.0f, true);
            replayServer.replayPaused = false;
            FlashReplay.getConfig().internal.openedWindows.add("actors");
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment playback runtime smoke authored committed equipment keyframe: tick={}", openReplayActorAppearanceEquipmentPlaybackTick);
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        // A removed entity can still be returned here, so it counts as absent.
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean playbackMatches = puppetPresent
                && puppet instanceof LivingEntity living
                && runtimeSmokeCommittedEquipmentMatches(living);
        int replayTick = replayServer.getReplayTick();
        // The equipment counts as observed only once, and only after the replay has reached the
        // keyframe tick. A match seen earlier could come from state that playback has not applied
        // yet.
        if (!openReplayActorAppearanceEquipmentPlaybackObserved
                && openReplayActorAppearanceEquipmentPlaybackRequested
                && playbackMatches
                && replayTick >= openReplayActorAppearanceEquipmentPlaybackTick) {
            openReplayActorAppearanceEquipmentPlaybackObserved = true;
            // Removing the actor is the cleanup step. The smoke finishes only after its puppet is
            // also gone from the replay server.
            ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID));
            openReplayActorAppearanceEquipmentPlaybackCleanupRequested = true;
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment playback runtime smoke observed committed equipment: tick={}, puppet={}",
                    replayTick,
                    puppet.getId());
            return;
        }
        // Cleanup must have been requested; a puppet that is merely missing before observation
        // does not finish the run.
        if (openReplayActorAppearanceEquipmentPlaybackCleanupRequested && !puppetPresent) {
            openReplayActorAppearanceEquipmentPlaybackFinished = true;
            editorState.markSaved();
            logger.info("[Flash Replay] Replay Actor Studio appearance/equipment runtime smoke reflected committed equipment on live actor playback");
            return;
        }

        // Ticks that returned early, such as those with no replay server or editor state, do not
        // count toward the wait.
        openReplayActorAppearanceEquipmentPlaybackWaitTicks++;
        if (openReplayActorAppearanceEquipmentPlaybackWaitTicks == 40
                || openReplayActorAppearanceEquipmentPlaybackWaitTicks == 160
                || openReplayActorAppearanceEquipmentPlaybackWaitTicks == 320) {
            waitForActorAppearanceEquipmentPlayback(logger, replayTick, puppetPresent, playbackMatches);
        }
        // After more than 520 waiting ticks, about 26 seconds at 20 ticks per second, the smoke
        // gives up and logs its state once.
        if (openReplayActorAppearanceEquipmentPlaybackWaitTicks > 520) {
            openReplayActorAppearanceEquipmentPlaybackFinished = true;
            logger.error("Replay Actor Studio appearance/equipment playback runtime smoke timed out; requested={}, tick={}, equipmentTick={}, puppetPresent={}, playbackMatches={}, cleanup={}",
                    openReplayActorAppearanceEquipmentPlaybackRequested,
                    replayTick,
                    openReplayActorAppearanceEquipmentPlaybackTick,
                    puppetPresent,
                    playbackMatches,
                    openReplayActorAppearanceEquipmentPlaybackCleanupRequested);
        }
    }

}
