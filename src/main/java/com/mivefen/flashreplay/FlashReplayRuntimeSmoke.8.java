package com.mivefen.flashreplay;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.editor.ui.windows.CinematicProjectWindow;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;
import org.slf4j.Logger;

/**
 * Runs once per opened replay as a set of tick-driven runtime checks. Each check sets its Finished
 * flag on success, on error or on timeout, so it logs one result and then stops.
 */
final class FlashReplayRuntimeSmoke {
    /**
     * Fixed ids let each check find its own inserted puppet and remove exactly that actor from the
     * scene.
     */
    private static final UUID OPEN_REPLAY_ACTOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a501");
    private static final UUID OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a502");
    private static final UUID OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a509");
    private boolean openReplayFinished;
    private boolean openReplayActorSpawnRequested;
    private boolean openReplayActorSpawnObserved;
    private boolean openReplayActorDespawnRequested;
    private boolean openReplayActorSpawnFinished;
    private int openReplayActorSpawnWaitTicks;
    private boolean openReplayActorActionRequested;
    private boolean openReplayActorActionSneakStartObserved;
    private boolean openReplayActorActionSneakStopObserved;
    private boolean openReplayActorActionCleanupRequested;
    private boolean openReplayActorActionFinished;
    private int openReplayActorActionWaitTicks;
    /**
     * Stays -1 until authoring sets it. A -1 would pass any tick comparison, so observation also
     * requires the matching Requested flag.
     */
    private int openReplayActorActionStartTick = -1;
    private int openReplayActorActionStopTick = -1;
    private boolean openReplayActorFishingUseRequested;
    private boolean openReplayActorFishingUseObserved;
    private boolean openReplayActorFishingUseCleanupRequested;
    private boolean openReplayActorFishingUseFinished;
    private int openReplayActorFishingUseWaitTicks;
    private int openReplayActorFishingUseTick = -1;
    private boolean openReplayCinematicDirtySaveFinished;
    private int openReplayCinematicDirtySaveWaitTicks;
    private boolean openReplayCinematicReviewNotesRequested;
    private boolean openReplayCinematicReviewNotesFinished;
    private int openReplayCinematicReviewNotesWaitTicks;

    /**
     * Changes zoomMin on the active take, saves it, reads the take back through a new project
     * store and compares the value. Every path except waiting sets the Finished flag.
     */
    private void tickOpenReplayCinematicDirtySave(Logger logger) {
        if (!openReplayFinished || openReplayCinematicDirtySaveFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        var editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (replayServer == null || editor == null) {
            // Only ticks spent waiting for the backend and replay server count. It logs at waiting
            // ticks 40 and 160 and gives up on the 301st.
            openReplayCinematicDirtySaveWaitTicks++;
            if (openReplayCinematicDirtySaveWaitTicks == 40 || openReplayCinematicDirtySaveWaitTicks == 160) {
                logger.info("[Flash Replay] Replay cinematic dirty-take runtime smoke waiting; backend={}, replayServer={}",
                    editor != null, replayServer != null);
            }
            if (openReplayCinematicDirtySaveWaitTicks > 300) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke timed out; backend={}, replayServer={}",
                    editor != null, replayServer != null);
            }
            return;
        }

        try {
            EditorState activeState = editor.current();
            if (activeState == null) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke has no active editor state");
                return;
            }
            var activeRef = editor.activeExportRef();
            // An incomplete ref fails the check here, before anything is changed or saved.
            if (!activeRef.isComplete()) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke active ref is incomplete: {}", activeRef);
                return;
            }
            // The take is captured before the save, and the reload below reads this same take
            // back.
            var activeTake = editor.activeTake();
            // Alternate the target so the save always writes a changed value.
            double targetZoomMin = Math.abs(activeState.zoomMin - 0.37d) < 1e-9d ? 0.38d : 0.37d;
            activeState.zoomMin = targetZoomMin;
            activeState.markDirty();
            editor.saveIfNeeded();
            // A state that is still dirty means the save did not go through. Checking the file
            // would then only find the old value.
            if (activeState.isDirty()) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke left active state dirty after save");
                return;
            }

            // This is a separate store on the data directory, so the check reads the persisted
            // take rather than the editor's in-memory state.
            var projectStore = new CinematicProjectStore(FlashReplay.getDataDirectory());
            EditorState loadedState = projectStore.loadTakeState(editor.project(), activeTake);
            if (loadedState == null) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke could not reload take state");
                return;
            }
            // The comparison uses the same 1e-9 tolerance as the alternation above, not exact
            // double equality.
            if (Math.abs(loadedState.zoomMin - targetZoomMin) > 1e-9d) {
                openReplayCinematicDirtySaveFinished = true;
                logger.error("Replay cinematic dirty-take runtime smoke reload mismatch: expectedZoomMin={}, actualZoomMin={}",
                    targetZoomMin, loadedState.zoomMin);
                return;
            }
            openReplayCinematicDirtySaveFinished = true;
            logger.info("{}: project={}, scene={}, shot={}, take={}, zoomMin={}",
                "[Flash Replay] Replay cinematic dirty-take runtime smoke persisted active take",
                activeRef.projectId(), activeRef.sceneId(), activeRef.shotId(), activeRef.takeId(), targetZoomMin);
        } catch (Throwable error) {
            // Any Throwable ends the check, so a failure is logged once instead of on every tick.
            openReplayCinematicDirtySaveFinished = true;
            logger.error("Replay cinematic dirty-take runtime smoke failed", error);
        }
    }

    /**
     * The request block runs once. Later ticks only poll until the project window reports that it
     * rendered the shot's review notes.
     */
    private void tickOpenReplayCinematicReviewNotes(Logger logger) {
        if (!openReplayFinished || openReplayCinematicReviewNotesFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        var editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        // The check needs an active shot and an active replay UI before it can open the project
        // window.
        if (replayServer == null || editor == null || editor.activeShot() == null || !ReplayUI.isActive()) {
            waitForCinematicReviewNotes(logger, "waiting for replay UI/backend");
            return;
        }

        if (!openReplayCinematicReviewNotesRequested) {
            openReplayCinematicReviewNotesRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // The rendered flag is cleared here, so only a render after this request can finish
            // the check.
            CinematicProjectWindow.resetRuntimeSmokeRenderedShotReviewNotes();
            CinematicProjectWindow.requestRuntimeSmokeInspectorTab();
            var shot = editor.activeShot();
            // The note is added only when no note with this exact text exists, so repeated runs on
            // a persisted shot do not add duplicates.
            boolean hasRuntimeNote = shot.reviewNotes().stream().anyMatch(note -> "Runtime smoke review note".equals(note.text));
            if (!hasRuntimeNote) {
                editor.addReviewNoteToActiveShot("runtime smoke", "Runtime smoke review note", System.currentTimeMillis());
            }
            FlashReplay.getConfig().internal.openedWindows.add("cinematic_project");
            replayServer.replayPaused = true;
        }

        if (!CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes()) {
            waitForCinematicReviewNotes(logger, "waiting for CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes");
            return;
        }

        openReplayCinematicReviewNotesFinished = true;
        logger.info("[Flash Replay] Replay cinematic review-notes runtime smoke rendered shot review notes");
    }

    /**
     * Counts every tick the review-notes check waits, both before and after the request. It logs
     * at 40 and 160 and times out with an error after 320.
     */
    private void waitForCinematicReviewNotes(Logger logger, String reason) {
        openReplayCinematicReviewNotesWaitTicks++;
        if (openReplayCinematicReviewNotesWaitTicks == 40 || openReplayCinematicReviewNotesWaitTicks == 160) {
            logger.info("[Flash Replay] Replay cinematic review-notes runtime smoke {}; requested={}, replayUiActive={}, rendered={}",
                reason,
                openReplayCinematicReviewNotesRequested,
                ReplayUI.isActive(),
                CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes());
        }
        if (openReplayCinematicReviewNotesWaitTicks > 320) {
            openReplayCinematicReviewNotesFinished = true;
            logger.error("Replay cinematic review-notes runtime smoke timed out: {}; requested={}, rendered={}",
                reason,
                openReplayCinematicReviewNotesRequested,
                CinematicProjectWindow.hasRuntimeSmokeRenderedShotReviewNotes());
        }
    }

    private void tickOpenReplayActorSpawn(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorSpawnFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        // Returning here does not count toward the timeout. The spawn check waits without limit
        // until a replay server and editor state exist.
        if (replayServer == null || editorState == null) {
            return;
        }
        if (shouldRequestReplayActorSpawn(openReplayFinished, openReplayActorSpawnFinished, ReplayUI.isActive(), openReplayActorSpawnRequested)) {
            openReplayActorSpawnRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            // If authoring fails, the check ends at once. Otherwise the method returns, and the
            // puppet is looked for from the next tick on.
            if (!authorRuntimeSmokeActor(minecraft, editorState, replayServer)) {
                openReplayActorSpawnFinished = true;
                logger.error("Replay actor spawn runtime smoke failed to author actor");
            }
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean puppetMatches = puppetPresent && runtimeSmokePuppetMatches(puppet);
        // The spawn is recorded once, and the despawn is requested in the same tick. The next
        // branch can therefore only finish on a later tick.
        if (!openReplayActorSpawnObserved && shouldMarkReplayActorSpawned(openReplayActorSpawnRequested, puppetPresent, puppetMatches)) {
            openReplayActorSpawnObserved = true;
            requestRuntimeSmokeActorDespawn(editorState);
            openReplayActorDespawnRequested = true;
            logger.info("[Flash Replay] Replay actor spawn runtime smoke observed puppet: id={}, uuid={}, pos={}",
                puppet.getId(),
                puppet.getUUID(),
                puppet.position());
            return;
        }
        if (shouldMarkReplayActorDespawned(openReplayActorDespawnRequested, puppetPresent)) {
            // The smoke actor is cleaned up before the check is marked finished.
            cleanupRuntimeSmokeActor(editorState);
            openReplayActorSpawnFinished = true;
            logger.info("[Flash Replay] Replay actor spawn runtime smoke spawned and despawned inserted actor");
            return;
        }

        // Only ticks with no state change count. It logs at 40, 160 and 300 and times out after
        // 420.
        openReplayActorSpawnWaitTicks++;
        if (openReplayActorSpawnWaitTicks == 40 || openReplayActorSpawnWaitTicks == 160 || openReplayActorSpawnWaitTicks == 300) {
            logger.info("[Flash Replay] Replay actor spawn runtime smoke waiting; replayUiActive={}, requested={}, spawned={}, despawnRequested={}, puppetPresent={}, puppetMatches={}",
                ReplayUI.isActive(),
                openReplayActorSpawnRequested,
                openReplayActorSpawnObserved,
                openReplayActorDespawnRequested,
                puppetPresent,
                puppetMatches);
        }
        if (openReplayActorSpawnWaitTicks > 420) {
            openReplayActorSpawnFinished = true;
            logger.error("Replay actor spawn runtime smoke timed out; requested={}, spawned={}, despawnRequested={}, puppetPresent={}, puppetMatches={}",
                openReplayActorSpawnRequested,
                openReplayActorSpawnObserved,
                openReplayActorDespawnRequested,
                puppetPresent,
                puppetMatches);
        }
    }

    private void tickOpenReplayActorAction(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorActionFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null) {
            return;
        }
        // Authoring happens once, and only after the replay UI is active. Until then, no wait
        // ticks are counted.
        if (!openReplayActorActionRequested && ReplayUI.isActive()) {
            openReplayActorActionRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            if (!authorRuntimeSmokeActorActions(minecraft, editorState, replayServer)) {
                openReplayActorActionFinished = true;
                logger.error("Replay actor action runtime smoke failed to author action actor");
                return;
            }
            // The replay runs at 20 ticks per second and is unpaused, so the replay tick advances
            // past the authored start and stop keyframes.
            replayServer.setDesiredTickRate(20f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor action runtime smoke authored keyframes: start={}, stop={}",
                openReplayActorActionStartTick,
                openReplayActorActionStopTick);
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean puppetMatches = puppetPresent && runtimeSmokeActionPuppetMatches(puppet);
        int tick = replayServer.getReplayTick();
        // Sneak start counts only when the puppet matches, the replay tick has reached the start
        // keyframe and the puppet is sneaking.
        if (!openReplayActorActionSneakStartObserved
            && openReplayActorActionRequested
            && puppetMatches
            && tick >= openReplayActorActionStartTick
            && puppet.isShiftKeyDown()) {
            openReplayActorActionSneakStartObserved = true;
            logger.info("[Flash Replay] Replay actor action runtime smoke observed sneak start: tick={}, puppet={}",
                tick,
                puppet.getId());
            return;
        }
        // Stop requires an earlier observed start. A puppet that never sneaks, or never stops
        // sneaking, cannot pass.
        if (!openReplayActorActionSneakStopObserved
            && openReplayActorActionSneakStartObserved
            && puppetMatches
            && tick >= openReplayActorActionStopTick
            && !puppet.isShiftKeyDown()) {
            openReplayActorActionSneakStopObserved = true;
            // Removing the actor from the scene is the cleanup. Completion waits below for the
            // puppet to disappear.
            ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID));
            openReplayActorActionCleanupRequested = true;
            logger.info("[Flash Replay] Replay actor action runtime smoke observed sneak stop: tick={}, puppet={}",
                tick,
                puppet.getId());
            return;
        }
        // The check finishes only after the requested removal has actually taken the puppet out of
        // the world.
        if (openReplayActorActionCleanupRequested && !puppetPresent) {
            openReplayActorActionFinished = true;
            logger.info("[Flash Replay] Replay actor action runtime smoke applied sneak start and stop");
            return;
        }

        openReplayActorActionWaitTicks++;
        // Logs at 40, 160 and 320 counted wait ticks and times out after 520.
        if (openReplayActorActionWaitTicks == 40 || openReplayActorActionWaitTicks == 160 || openReplayActorActionWaitTicks == 320) {
            logger.info("[Flash Replay] Replay actor action runtime smoke waiting; replayUiActive={}, requested={}, tick={}, start={}, stop={}, puppetPresent={}, puppetMatches={}, sneakStart={}, sneakStop={}, cleanup={}",
                ReplayUI.isActive(),
                openReplayActorActionRequested,
                tick,
                openReplayActorActionStartTick,
                openReplayActorActionStopTick,
                puppetPresent,
                puppetMatches,
                openReplayActorActionSneakStartObserved,
                openReplayActorActionSneakStopObserved,
                openReplayActorActionCleanupRequested);
        }
        if (openReplayActorActionWaitTicks > 520) {
            openReplayActorActionFinished = true;
            logger.error("Replay actor action runtime smoke timed out; requested={}, tick={}, start={}, stop={}, puppetPresent={}, puppetMatches={}, sneakStart={}, sneakStop={}, cleanup={}",
                openReplayActorActionRequested,
                tick,
                openReplayActorActionStartTick,
                openReplayActorActionStopTick,
                puppetPresent,
                puppetMatches,
                openReplayActorActionSneakStartObserved,
                openReplayActorActionSneakStopObserved,
                openReplayActorActionCleanupRequested);
        }
    }

    private void tickOpenReplayActorFishingUse(Minecraft minecraft, Logger logger) {
        if (!openReplayFinished || openReplayActorFishingUseFinished) {
            return;
        }
        var replayServer = FlashReplay.getReplayServer();
        EditorState editorState = EditorStateManager.getCurrent();
        if (replayServer == null || editorState == null) {
            return;
        }
        // Authoring happens once, and only after the replay UI is active. If it fails, the check
        // ends without unpausing the replay.
        if (!openReplayActorFishingUseRequested && ReplayUI.isActive()) {
            openReplayActorFishingUseRequested = true;
            ReplayUI.suppressTipsForRuntimeSmoke();
            if (!authorRuntimeSmokeActorFishingUse(minecraft, editorState, replayServer)) {
                openReplayActorFishingUseFinished = true;
                logger.error("Replay actor fishing-use runtime smoke failed to author fishing actor");
                return;
            }
            // The replay runs at 20 ticks per second and is unpaused, so the replay tick can reach
            // the authored use keyframe.
            replayServer.setDesiredTickRate(20f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke authored keyframes: use={}",
                openReplayActorFishingUseTick);
            return;
        }

        Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID);
        boolean puppetPresent = puppet != null && !puppet.isRemoved();
        boolean puppetMatches = puppetPresent && runtimeSmokeFishingUsePuppetMatches(puppet);
        // A hook is searched for only when the puppet matches. Otherwise it counts as absent.
        Optional<FishingHook> hook = puppetMatches ? findRuntimeSmokeFishingHook(replayServer.overworld(), puppet) : Optional.empty();
        boolean hookPresent = hook.isPresent();
        int tick = replayServer.getReplayTick();
        // A hook alone is not enough. The replay tick must also have reached the use keyframe.
        if (!openReplayActorFishingUseObserved
            && openReplayActorFishingUseRequested
            && puppetMatches
            && hookPresent
            && tick >= openReplayActorFishingUseTick) {
            openReplayActorFishingUseObserved = true;
            // The hook is discarded in the same tick the actor is removed. The finish check below
            // waits only for the puppet to disappear, not the hook.
            hook.ifPresent(Entity::discard);
            ActorSceneAccess.mutate(editorState, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID));
            openReplayActorFishingUseCleanupRequested = true;
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke observed fishing hook: tick={}, puppet={}",
                tick,
                puppet.getId());
            return;
        }
        if (openReplayActorFishingUseCleanupRequested && !puppetPresent) {
            openReplayActorFishingUseFinished = true;
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke spawned fishing hook from USE_ITEM");
            return;
        }

        openReplayActorFishingUseWaitTicks++;
        // Logs at 40, 160 and 320 counted wait ticks and times out after 520.
        if (openReplayActorFishingUseWaitTicks == 40 || openReplayActorFishingUseWaitTicks == 160 || openReplayActorFishingUseWaitTicks == 320) {
            logger.info("[Flash Replay] Replay actor fishing-use runtime smoke waiting; replayUiActive={}, requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, hookPresent={}, cleanup={}",
                ReplayUI.isActive(),
                openReplayActorFishingUseRequested,
                tick,
                openReplayActorFishingUseTick,
                puppetPresent,
                puppetMatches,
                hookPresent,
                openReplayActorFishingUseCleanupRequested);
        }
        if (openReplayActorFishingUseWaitTicks > 520) {
            openReplayActorFishingUseFinished = true;
            logger.error("Replay actor fishing-use runtime smoke timed out; requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, hookPresent={}, cleanup={}",
                openReplayActorFishingUseRequested,
                tick,
                openReplayActorFishingUseTick,
                puppetPresent,
                puppetMatches,
                hookPresent,
                openReplayActorFishingUseCleanupRequested);
        }
    }

}
