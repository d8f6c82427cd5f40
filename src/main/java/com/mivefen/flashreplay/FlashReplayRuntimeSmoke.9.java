package com.mivefen.flashreplay;

import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Vector3d;
import org.slf4j.Logger;

/*
 * Runtime smoke checks for replay actors: each tick they author keyframes, watch the inserted
 * puppets and the bob, jump and equipment state, clean up, and check that persisted actors reload.
 */
final class FlashReplayRuntimeSmoke {
    private static final Identifier STARCATCHER_FISHING_BOB_ID = Identifier.fromNamespaceAndPath("starcatcher", "fishing_bob");
    /**
     * Each check uses its own fixed actor ID. A rerun then replaces its actor instead of adding
     * another, and one check's cleanup never removes another check's actor.
     */
    private static final UUID OPEN_REPLAY_ACTOR_SMOKE_ID =
            UUID.fromString("00000000-0000-0000-0000-00000000a501");
    private static final UUID OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID =
            UUID.fromString("00000000-0000-0000-0000-00000000a50a");
    private static final UUID OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID =
            UUID.fromString("00000000-0000-0000-0000-00000000a504");
    private static final UUID OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID =
            UUID.fromString("00000000-0000-0000-0000-00000000a505");
    private static final UUID OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID =
            UUID.fromString("00000000-0000-0000-0000-00000000a503");

    /**
     * Every tick method returns at once until this flag is set, so none of the checks starts
     * before it.
     */
    private boolean openReplayFinished;
    
    private boolean openReplayActorStarcatcherFishingUseRequested;
    private boolean openReplayActorStarcatcherFishingUseObserved;
    private boolean openReplayActorStarcatcherFishingUseCleanupRequested;
    private boolean openReplayActorStarcatcherFishingUseFinished;
    private int openReplayActorStarcatcherFishingUseWaitTicks;
    /**
     * Stays -1 until authoring stores the keyframe tick. The observe checks compare the replay
     * tick against it.
     */
    private int openReplayActorStarcatcherFishingUseTick = -1;
    private boolean openReplayActorJumpRequested;
    
    private Vector3d openReplayActorSpawnPosition;

    private boolean openReplayActorJumpObserved;
    private boolean openReplayActorJumpCleanupRequested;
    private boolean openReplayActorJumpFinished;
    private int openReplayActorJumpWaitTicks;
    private int openReplayActorJumpTick = -1;
    private boolean openReplayActorEquipmentRequested;
    private boolean openReplayActorEquipmentObserved;
    private boolean openReplayActorEquipmentCleanupRequested;
    private boolean openReplayActorEquipmentFinished;
    private int openReplayActorEquipmentWaitTicks;
    private int openReplayActorEquipmentTick = -1;
    private boolean openReplayActorPersistFinished;
    private int openReplayActorPersistWaitTicks;

    /**
     * Returns false when there is neither a camera entity nor a player, because the spawn pose is
     * copied from that entity. The actor spawns 2 blocks along +X from it, with the same yaw,
     * pitch and head yaw.
     */
    private boolean authorRuntimeSmokeActor(Minecraft mc, EditorState state, ReplayServer replayServer) {
    Entity cameraEntity = mc.getCameraEntity();
    if (cameraEntity == null) {
        cameraEntity = mc.player;
    }
    if (cameraEntity == null) {
        return Boolean.FALSE;
    }

    int spawnTick = replayServer.getReplayTick();
    Vector3d spawnPosition = new Vector3d(cameraEntity.getX() + 2.0, cameraEntity.getY(), cameraEntity.getZ());

    com.mivefen.flashreplay.actor.Actor actor = new com.mivefen.flashreplay.actor.Actor(OPEN_REPLAY_ACTOR_SMOKE_ID, "Runtime Smoke Actor", 44783);
    // Negative replay ticks are clamped, so the actor's spawn tick is never below 0.
    actor.spawnTick = Math.max(0, spawnTick);
    actor.despawnTick = -1;
    actor.entityTypeId = "minecraft:player";
    ActorMotionKeyframe spawnMotion = new ActorMotionKeyframe(spawnPosition, cameraEntity.getYRot(), cameraEntity.getXRot(), cameraEntity.getYHeadRot(), false, false, true);

    com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> {
        // Removing by ID before adding keeps a single actor with this ID when authoring runs more
        // than once in the same scene.
        scene.removeActor(OPEN_REPLAY_ACTOR_SMOKE_ID);
        scene.actors().add(actor);
        // All four tracks are ensured before the keyframe is written. The write goes through
        // motionTrackIndex, which is read only after ensureMotionTrack.
        actor.tracks.ensureMotionTrack(scene);
        actor.tracks.ensureActionTrack(scene);
        actor.tracks.ensureEquipmentTrack(scene);
        actor.tracks.ensurePoseTrack(scene);
        scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, spawnMotion);
    });

    this.openReplayActorSpawnPosition = spawnPosition;

    return true;
}

    /**
     * Runs once per call as a small state machine. It authors once the replay UI is active. It
     * observes a matching puppet with a fishing bob at or after the use tick. It then discards the
     * bob and removes the actor, and finishes once the puppet is gone. Every other call counts
     * toward the timeout.
     */
    private void tickOpenReplayActorStarcatcherFishingUse(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorStarcatcherFishingUseFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    EditorState state = EditorStateManager.getCurrent();
    if (replayServer == null || state == null) {
        return;
    }

    // The requested flag is set before authoring, so a failed authoring is never retried. It
    // finishes the check with an error instead.
    if (!this.openReplayActorStarcatcherFishingUseRequested && ReplayUI.isActive()) {
        this.openReplayActorStarcatcherFishingUseRequested = true;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokeActorStarcatcherFishingUse(mc, state, replayServer)) {
            this.openReplayActorStarcatcherFishingUseFinished = true;
            logger.error("Replay actor Starcatcher fishing-use runtime smoke failed to author Starcatcher actor");
            return;
        } else {
            replayServer.setDesiredTickRate(20.0f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke authored keyframes: use={}", Integer.valueOf(this.openReplayActorStarcatcherFishingUseTick));
        }
        return;
    }

    Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID);
    boolean puppetPresent = puppet != null && !puppet.isRemoved();
    boolean puppetMatches = puppetPresent && runtimeSmokeStarcatcherFishingUsePuppetMatches(puppet);
    // The bob is searched for only after the puppet matches. Otherwise it stays empty and cannot
    // trigger the observation.
    Optional<Entity> bob = puppetMatches 
        ? findRuntimeSmokeEntityByType(replayServer.overworld(), STARCATCHER_FISHING_BOB_ID, puppet) 
        : Optional.<Entity>empty();
    boolean bobPresent = bob.isPresent();
    int replayTick = replayServer.getReplayTick();

    // Requiring replayTick >= the use tick keeps a bob seen before the use keyframe from counting.
    if (!this.openReplayActorStarcatcherFishingUseObserved && this.openReplayActorStarcatcherFishingUseRequested && 
        puppetMatches && bobPresent && replayTick >= this.openReplayActorStarcatcherFishingUseTick) {
        this.openReplayActorStarcatcherFishingUseObserved = true;
        // Cleanup only starts here. Success is logged on a later call, once the puppet itself has
        // disappeared.
        bob.ifPresent(Entity::discard);
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID));
        this.openReplayActorStarcatcherFishingUseCleanupRequested = true;
        logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke observed fishing bob: tick={}, puppet={}", Integer.valueOf(replayTick), Integer.valueOf(puppet.getId()));
        return;
    }

    // Finishing waits for the puppet to vanish. This confirms that removing the actor from the
    // scene also removes its inserted puppet.
    if (this.openReplayActorStarcatcherFishingUseCleanupRequested && !puppetPresent) {
        this.openReplayActorStarcatcherFishingUseFinished = true;
        logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke spawned fishing bob from USE_ITEM");
        return;
    }

    // This counter also runs while the replay UI is not yet active. The timeout therefore covers
    // waiting for the UI as well as waiting for the bob.
    this.openReplayActorStarcatcherFishingUseWaitTicks++;
    // Progress is logged at 40, 160 and 320 waiting calls, so a stalled run shows which condition
    // is still false.
    if (this.openReplayActorStarcatcherFishingUseWaitTicks == 40 
        || this.openReplayActorStarcatcherFishingUseWaitTicks == 160 
        || this.openReplayActorStarcatcherFishingUseWaitTicks == 320) {
        logger.info("[Flash Replay] Replay actor Starcatcher fishing-use runtime smoke waiting; replayUiActive={}, requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, bobPresent={}, cleanup={}", 
            new Object[]{Boolean.valueOf(ReplayUI.isActive()), Boolean.valueOf(this.openReplayActorStarcatcherFishingUseRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorStarcatcherFishingUseTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(bobPresent), Boolean.valueOf(this.openReplayActorStarcatcherFishingUseCleanupRequested)});
    }

    // The check ends on the 521st waiting call. A timeout is only logged as an error and never
    // thrown.
    if (this.openReplayActorStarcatcherFishingUseWaitTicks > 520) {
        this.openReplayActorStarcatcherFishingUseFinished = true;
        logger.error("Replay actor Starcatcher fishing-use runtime smoke timed out; requested={}, tick={}, use={}, puppetPresent={}, puppetMatches={}, bobPresent={}, cleanup={}", 
            new Object[]{Boolean.valueOf(this.openReplayActorStarcatcherFishingUseRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorStarcatcherFishingUseTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(bobPresent), Boolean.valueOf(this.openReplayActorStarcatcherFishingUseCleanupRequested)});
    }
}

    /**
     * Same state machine as the fishing-use check. The observation needs a matching puppet at or
     * after the jump tick that is off the ground and moving upward.
     */
    private void tickOpenReplayActorJump(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorJumpFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    EditorState state = EditorStateManager.getCurrent();
    if (replayServer == null || state == null) {
        return;
    }

    if (!this.openReplayActorJumpRequested && ReplayUI.isActive()) {
        this.openReplayActorJumpRequested = true;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokeActorJump(mc, state, replayServer)) {
            this.openReplayActorJumpFinished = true;
            logger.error("Replay actor jump runtime smoke failed to author jump actor");
            return;
        } else {
            // This check plays the replay at 2.0 ticks per second, while the fishing-use and
            // equipment checks use 20.0.
            replayServer.setDesiredTickRate(2.0f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor jump runtime smoke authored keyframe: jump={}", Integer.valueOf(this.openReplayActorJumpTick));
        }
        return;
    }

    Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID);
    boolean puppetPresent = puppet != null && !puppet.isRemoved();
    boolean puppetMatches = puppetPresent && runtimeSmokeJumpPuppetMatches(puppet);
    int replayTick = replayServer.getReplayTick();
    // With no puppet the velocity reads 0.0, which can never pass the 0.35 threshold.
    double yVelocity = puppetPresent ? puppet.getDeltaMovement().y : 0.0;
    boolean airborne = puppetPresent && !puppet.onGround();

    if (!this.openReplayActorJumpObserved && this.openReplayActorJumpRequested && 
        puppetMatches && replayTick >= this.openReplayActorJumpTick && yVelocity >= 0.35 && airborne) {
        this.openReplayActorJumpObserved = true;
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID));
        this.openReplayActorJumpCleanupRequested = true;
        logger.info("[Flash Replay] Replay actor jump runtime smoke observed jump: tick={}, puppet={}, yVelocity={}, onGround={}", new Object[]{Integer.valueOf(replayTick), Integer.valueOf(puppet.getId()), Double.valueOf(yVelocity), Boolean.valueOf(puppet.onGround())});
        return;
    }

    if (this.openReplayActorJumpCleanupRequested && !puppetPresent) {
        this.openReplayActorJumpFinished = true;
        logger.info("[Flash Replay] Replay actor jump runtime smoke applied jump impulse");
        return;
    }

    this.openReplayActorJumpWaitTicks++;
    if (this.openReplayActorJumpWaitTicks == 40 
        || this.openReplayActorJumpWaitTicks == 160 
        || this.openReplayActorJumpWaitTicks == 320) {
        logger.info("[Flash Replay] Replay actor jump runtime smoke waiting; replayUiActive={}, requested={}, tick={}, jump={}, puppetPresent={}, puppetMatches={}, yVelocity={}, airborne={}, cleanup={}", 
            new Object[]{Boolean.valueOf(ReplayUI.isActive()), Boolean.valueOf(this.openReplayActorJumpRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorJumpTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Double.valueOf(yVelocity), Boolean.valueOf(airborne), Boolean.valueOf(this.openReplayActorJumpCleanupRequested)});
    }

    if (this.openReplayActorJumpWaitTicks > 520) {
        this.openReplayActorJumpFinished = true;
        logger.error("Replay actor jump runtime smoke timed out; requested={}, tick={}, jump={}, puppetPresent={}, puppetMatches={}, yVelocity={}, airborne={}, cleanup={}", 
            new Object[]{Boolean.valueOf(this.openReplayActorJumpRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorJumpTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Double.valueOf(yVelocity), Boolean.valueOf(airborne), Boolean.valueOf(this.openReplayActorJumpCleanupRequested)});
    }
}

    private void tickOpenReplayActorEquipment(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorEquipmentFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    EditorState state = EditorStateManager.getCurrent();
    if (replayServer == null || state == null) {
        return;
    }

    if (!this.openReplayActorEquipmentRequested && ReplayUI.isActive()) {
        this.openReplayActorEquipmentRequested = true;
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokeActorEquipment(mc, state, replayServer)) {
            this.openReplayActorEquipmentFinished = true;
            logger.error("Replay actor equipment runtime smoke failed to author equipment actor");
            return;
        } else {
            replayServer.setDesiredTickRate(20.0f, true);
            replayServer.replayPaused = false;
            logger.info("[Flash Replay] Replay actor equipment runtime smoke authored keyframe: equipment={}", Integer.valueOf(this.openReplayActorEquipmentTick));
        }
        return;
    }

    Entity puppet = replayServer.getInsertedActorPuppet(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID);
    boolean puppetPresent = puppet != null && !puppet.isRemoved();
    boolean puppetMatches = puppetPresent && runtimeSmokeEquipmentPuppetMatches(puppet);
    // The equipment check runs only when the puppet is a LivingEntity. Any other entity type
    // leaves equipmentApplied false.
    boolean equipmentApplied = puppetMatches && puppet instanceof LivingEntity livingPuppet && runtimeSmokeEquipmentMatches(livingPuppet);
    int replayTick = replayServer.getReplayTick();

    // Observation needs the equipment to match at or after the equipment keyframe tick. A match
    // seen earlier is ignored.
    if (!this.openReplayActorEquipmentObserved && this.openReplayActorEquipmentRequested && 
        equipmentApplied && replayTick >= this.openReplayActorEquipmentTick) {
        this.openReplayActorEquipmentObserved = true;
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID));
        this.openReplayActorEquipmentCleanupRequested = true;
        logger.info("[Flash Replay] Replay actor equipment runtime smoke observed equipment: tick={}, puppet={}", Integer.valueOf(replayTick), Integer.valueOf(puppet.getId()));
        return;
    }

    if (this.openReplayActorEquipmentCleanupRequested && !puppetPresent) {
        this.openReplayActorEquipmentFinished = true;
        logger.info("[Flash Replay] Replay actor equipment runtime smoke applied held and worn items");
        return;
    }

    this.openReplayActorEquipmentWaitTicks++;
    if (this.openReplayActorEquipmentWaitTicks == 40 
        || this.openReplayActorEquipmentWaitTicks == 160 
        || this.openReplayActorEquipmentWaitTicks == 320) {
        logger.info("[Flash Replay] Replay actor equipment runtime smoke waiting; replayUiActive={}, requested={}, tick={}, equipment={}, puppetPresent={}, puppetMatches={}, equipmentApplied={}, cleanup={}", 
            new Object[]{Boolean.valueOf(ReplayUI.isActive()), Boolean.valueOf(this.openReplayActorEquipmentRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorEquipmentTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(equipmentApplied), Boolean.valueOf(this.openReplayActorEquipmentCleanupRequested)});
    }

    if (this.openReplayActorEquipmentWaitTicks > 520) {
        this.openReplayActorEquipmentFinished = true;
        logger.error("Replay actor equipment runtime smoke timed out; requested={}, tick={}, equipment={}, puppetPresent={}, puppetMatches={}, equipmentApplied={}, cleanup={}", 
            new Object[]{Boolean.valueOf(this.openReplayActorEquipmentRequested), Integer.valueOf(replayTick), Integer.valueOf(this.openReplayActorEquipmentTick), Boolean.valueOf(puppetPresent), Boolean.valueOf(puppetMatches), Boolean.valueOf(equipmentApplied), Boolean.valueOf(this.openReplayActorEquipmentCleanupRequested)});
    }
}

    /**
     * Unlike the other checks, this one does not wait for the replay UI. It runs in a single call
     * as soon as the cinematic backend and the replay server are both available. Every path after
     * that point marks it finished.
     */
    private void tickOpenReplayActorPersist(Minecraft mc, Logger logger) {
    if (!this.openReplayFinished || this.openReplayActorPersistFinished) {
        return;
    }

    ReplayServer replayServer = FlashReplay.getReplayServer();
    CinematicRuntimeEditor runtime = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
    if (replayServer == null || runtime == null) {
        // Waiting here has its own budget: progress is logged at 40 and 160 calls, and the check
        // gives up after 300.
        this.openReplayActorPersistWaitTicks++;
        if (this.openReplayActorPersistWaitTicks == 40 || this.openReplayActorPersistWaitTicks == 160) {
            logger.info("[Flash Replay] Replay actor persistence runtime smoke waiting; backend={}, replayServer={}", runtime != null, replayServer != null);
        }
        if (this.openReplayActorPersistWaitTicks > 300) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke timed out; backend={}, replayServer={}", runtime != null, replayServer != null);
        }
        return;
    }

    try {
        EditorState state = runtime.current();
        if (state == null) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke has no active editor state");
            return;
        }
        ReplayUI.suppressTipsForRuntimeSmoke();
        if (!authorRuntimeSmokePersistedActor(mc, state, replayServer)) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke failed to author actor graph");
            return;
        }

        // A separate store instance reads the take back from the data directory. The check
        // therefore sees what was written, not the live editor state.
        CinematicProjectStore store = new CinematicProjectStore(FlashReplay.getDataDirectory());
        // The take is captured once, so the reloads after the save and after the delete read the
        // same take.
        CinematicTake take = runtime.activeTake();
        runtime.saveIfNeeded();
        EditorState loadedAfterSave = store.loadTakeState(runtime.project(), take);
        // After the save, the reloaded state must contain the authored actor graph.
        if (!persistedActorGraphPresent(loadedAfterSave, OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID)) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke did not reload authored actor graph");
            return;
        }

        // The actor is removed through the live state and saved again. A reload that still finds
        // the actor counts as a failure.
        com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.mutate(state, scene -> scene.removeActor(OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID));
        runtime.saveIfNeeded();
        EditorState loadedAfterDelete = store.loadTakeState(runtime.project(), take);
        if (persistedActorPresent(loadedAfterDelete, OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID)) {
            this.openReplayActorPersistFinished = true;
            logger.error("Replay actor persistence runtime smoke reloaded removed actor graph");
            return;
        }

        this.openReplayActorPersistFinished = true;
        logger.info("[Flash Replay] Replay actor persistence runtime smoke saved and removed actor graph");
    } catch (Throwable throwable) {
        this.openReplayActorPersistFinished = true;
        logger.error("Replay actor persistence runtime smoke failed", throwable);
    }
}


}
