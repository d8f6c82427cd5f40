package com.mivefen.flashreplay.actor.possession;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorInteractionTarget;
import com.mivefen.flashreplay.actor.playback.ActorRecordingController;
import com.mivefen.flashreplay.actor.playback.PossessionController;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side bridge between the possession controls and the
 * {@link PossessionController} + live-record controller.
 */
public final class ActorPossessionClientHook {

    private ActorPossessionClientHook() {}

    /**
     * The tick number we already sampled, so a frame that doesn't advance the
     * replay tick doesn't double-write the same position.
     */
    private static int lastSampledTick = -1;

    // === Puppet / camera tracking (only live while possessing) ===

    /** The camera entity in effect before possession, restored on exit. */
    @Nullable
    private static Entity cachedCameraEntity;

    // === Possession input edges ===

    private static boolean prevAttackHeld;
    /**
     * Consecutive calls with attack held; reset to 0 on release.
     */
    private static int attackHeldTicks;
    private static boolean prevUseHeld;

    // ==================== POSSESSION TOGGLE ====================

    /** Toggle possession of the currently-selected actor's puppet. */
    public static void onTogglePossess() {
        if (!FlashReplay.isInReplay()) return;
        PossessionController ctrl = PossessionController.INSTANCE;

        // A possession that is already active is always ended first, whatever is selected.
        if (ctrl.isActive()) {
            exitPossession("Possession: exited");
            return;
        }

        java.util.UUID actorId = resolveSelectedPuppetActorId();
        if (actorId == null) {
            ReplayUI.setInfoOverlayShort("Possession: select an inserted actor's puppet first");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        // The puppet must already be loaded in the client level to be possessed.
        Entity puppet = level == null ? null : level.getEntities().get(actorId);
        if (puppet == null) {
            ReplayUI.setInfoOverlayShort("Possession: puppet not present in the world yet");
            return;
        }
        enterPossession(mc, puppet, actorId);
    }

    /**
     * Take possession of a specific actor's puppet. Unlike {@link #onTogglePossess} it needs
     * no prior selection: the puppet is resolved by UUID.
     * <p>
     * If a possession is already active, this ends it instead.
     */
    public static void possessEntity(@org.jetbrains.annotations.Nullable java.util.UUID actorUuid) {
        if (!FlashReplay.isInReplay()) return;
        if (PossessionController.INSTANCE.isActive()) {
            exitPossession("Possession: exited");
            return;
        }
        // With nothing to end, a null id is ignored without any overlay message.
        if (actorUuid == null) return;
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        Entity puppet = level == null ? null : level.getEntities().get(actorUuid);
        if (puppet == null) {
            ReplayUI.setInfoOverlayShort("Possession: puppet not present in the world yet");
            return;
        }
        enterPossession(mc, puppet, actorUuid);
    }

    /** Shared tail of both entry points: cache the real camera, possess, and engage live-record. */
    private static void enterPossession(Minecraft mc, Entity puppet, java.util.UUID actorId) {
        // Must run before setCameraEntity, otherwise the puppet would be cached and restored on
        // exit.
        cachedCameraEntity = mc.getCameraEntity();
        PossessionController.INSTANCE.enter(actorId);
        // Swap the camera onto the puppet.
        mc.setCameraEntity(puppet);
        // Arm live-record for this actor — sampling runs off the camera entity, i.e. the puppet.
        ActorRecordingController.INSTANCE.arm(actorId);
        // Forces the first sample after arming even if the replay tick equals the last sampled
        // one.
        lastSampledTick = -1;
        ReplayUI.setInfoOverlayShort("Possessing actor — WASD/mouse to drive, recording… (toggle to exit)");
    }

    private static void exitPossession(@Nullable String message) {
        PossessionController.INSTANCE.exit();
        if (ActorRecordingController.INSTANCE.isRecording()) ActorRecordingController.INSTANCE.disarm();
        lastSampledTick = -1;
        Minecraft mc = Minecraft.getInstance();
        // Read before the camera is restored below; afterwards this would return the player, not
        // the puppet.
        Entity puppetCam = mc.getCameraEntity();
        net.minecraft.client.player.LocalPlayer player = mc.player;
        // Bring the real player to where the puppet finished.
        if (player != null && puppetCam != null && puppetCam != player) {
            // Moves the real player to the puppet's final position and rotation. This is skipped
            // when the camera is already the player.
            player.snapTo(puppetCam.getX(), puppetCam.getY(), puppetCam.getZ(),
                    puppetCam.getYRot(), puppetCam.getXRot());
        }
        // Falls back to the local player when no camera was cached.
        mc.setCameraEntity(cachedCameraEntity != null ? cachedCameraEntity : player);
        // Cleared so the next possession caches the camera in effect at that time.
        cachedCameraEntity = null;
        if (message != null) ReplayUI.setInfoOverlayShort(message);
    }

    /**
     * Called while possessing. Reads held movement keys off the local player's input and
     * publishes them as the desired motion; brings the real player out if the puppet entity
     * is gone.
     */
    public static void driveIfPossessing() {
        PossessionController ctrl = PossessionController.INSTANCE;
        if (!ctrl.isActive()) return;

        // Checked before the replay check so a requested exit still shows its own message.
        PossessionController.ExitRequest exit = ctrl.consumeExitRequest();
        if (exit != null) {
            exitPossession(exit.message());
            return;
        }
        if (!FlashReplay.isInReplay()) {
            exitPossession(null);
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = mc.player;
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        java.util.UUID actorId = ctrl.getPossessedActorId();
        // Missing client state does not end possession; the next call tries again.
        if (player == null || level == null || actorId == null) return;

        // Puppet vanished → hand control back.
        Entity puppet = level.getEntities().get(actorId);
        if (puppet == null) {
            // Exiting also disarms live-record for this actor.
            exitPossession("Possession: puppet gone — exited");
            return;
        }

        var input = player.input;
        boolean attackHeld = mc.options.keyAttack.isDown();
        boolean useHeld = mc.options.keyUse.isDown();
        // forward = moveVector.y, strafe = moveVector.x.
        ctrl.setDesired(new PossessionController.DesiredMotion(
                input.getMoveVector().y, input.getMoveVector().x,
                input.keyPresses.jump(), input.keyPresses.shift(), mc.options.keySprint.isDown(),
                player.getYRot(), player.getXRot(), player.getYRot(),
                attackHeld, useHeld));
        // Live-record the puppet's attack / use presses.
        recordAttackEdge(attackHeld, actorId);
        recordUseEdge(useHeld, actorId);
        // Rewritten on every call, so it stays up for as long as possession lasts.
        ReplayUI.setInfoOverlayShort("Possessing — WASD walk · hold L-click to attack · 'Stop Possession' to exit");
    }

    /** Rapid-fire throttle: re-stamp the held attack every 6 ticks. */
    private static final int REPEAT_INTERVAL = 6;

    /**
     * Live-records melee. A fresh L-click stamps an attack at the look target (or a bare
     * attack on air); HOLDING the button re-stamps every {@link #REPEAT_INTERVAL} ticks.
     */
    private static void recordAttackEdge(boolean attackHeld, @Nullable java.util.UUID actorId) {
        // Fires on the first held call and then whenever the count before this call is a multiple
        // of REPEAT_INTERVAL. With 6: fires on held calls 1, 7, 13 and so on. The count advances
        // once per call to driveIfPossessing.
        boolean fire = attackHeld && (!prevAttackHeld || (attackHeldTicks % REPEAT_INTERVAL) == 0);
        // Edge state is updated before the early returns so a press made while no editor or replay
        // is available is not replayed later as a fresh edge.
        attackHeldTicks = attackHeld ? attackHeldTicks + 1 : 0;
        prevAttackHeld = attackHeld;
        if (!fire || actorId == null) return;
        EditorState editor = EditorStateManager.getCurrent();
        ReplayServer replay = FlashReplay.getReplayServer();
        if (editor == null || replay == null) return;
        int tick = replay.getReplayTick();
        var hit = Minecraft.getInstance().hitResult;
        // A miss also arrives as a BlockHitResult with type MISS, so the type check sends it to
        // the bare-attack branch instead of stamping a block.
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            ActorInteractionTarget target = ActorInteractionTarget.ofBlock(
                    bhr.getBlockPos(), bhr.getDirection(), bhr.getLocation(), InteractionHand.MAIN_HAND, bhr.isInside());
            // Attacking a block is recorded as BREAK, not ATTACK.
            ActorRecordingController.INSTANCE.stampAction(editor, tick, ActorAction.BREAK, actorId, target);
        } else if (hit instanceof net.minecraft.world.phys.EntityHitResult ehr && ehr.getEntity() != null) {
            ActorInteractionTarget target = ActorInteractionTarget.ofEntity(ehr.getEntity().getId(), InteractionHand.MAIN_HAND);
            ActorRecordingController.INSTANCE.stampAction(editor, tick, ActorAction.ATTACK, actorId, target);
        } else {
            ActorRecordingController.INSTANCE.stampAction(editor, tick, ActorAction.ATTACK, actorId);
        }
    }

    /** Live-records use: a press on a block → USE_ON_BLOCK, on an entity → INTERACT_ENTITY, in the air → USE_ITEM. Edge-triggered. */
    private static void recordUseEdge(boolean useHeld, @Nullable java.util.UUID actorId) {
        // Use only fires on the press edge; holding it never repeats.
        boolean fire = useHeld && !prevUseHeld;
        // Stored before the early return for the same reason as the attack edge.
        prevUseHeld = useHeld;
        if (!fire || actorId == null) return;
        EditorState editor = EditorStateManager.getCurrent();
        ReplayServer replay = FlashReplay.getReplayServer();
        if (editor == null || replay == null) return;
        int tick = replay.getReplayTick();
        var hit = Minecraft.getInstance().hitResult;
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            ActorInteractionTarget target = ActorInteractionTarget.ofBlock(
                    bhr.getBlockPos(), bhr.getDirection(), bhr.getLocation(), InteractionHand.MAIN_HAND, bhr.isInside());
            ActorRecordingController.INSTANCE.stampAction(editor, tick, ActorAction.USE_ON_BLOCK, actorId, target);
        } else if (hit instanceof net.minecraft.world.phys.EntityHitResult ehr && ehr.getEntity() != null) {
            ActorInteractionTarget target = ActorInteractionTarget.ofEntity(ehr.getEntity().getId(), InteractionHand.MAIN_HAND);
            ActorRecordingController.INSTANCE.stampAction(editor, tick, ActorAction.INTERACT_ENTITY, actorId, target);
        } else {
            ActorRecordingController.INSTANCE.stampAction(editor, tick, ActorAction.USE_ITEM, actorId);
        }
    }

    /** The actor id of the currently-selected entity, but only if that actor is not a recorded override. */
    @Nullable
    private static java.util.UUID resolveSelectedPuppetActorId() {
        java.util.UUID entityUuid = ReplayUI.getSelectedEntity();
        if (entityUuid == null) return null;
        EditorState editor = EditorStateManager.getCurrent();
        if (editor == null) return null;
        long stamp = editor.acquireRead();
        try {
            // Early returns inside the try still release the read stamp in the finally.
            EditorScene scene = editor.getCurrentScene(stamp);
            if (scene == null) return null;
            for (Actor actor : scene.actors()) {
                // Recorded overrides are never offered for possession, even when their id matches
                // the selection.
                if (entityUuid.equals(actor.actorId) && !actor.isRecordedOverride()) return actor.actorId;
            }
            return null;
        } finally {
            editor.release(stamp);
        }
    }

    // ==================== RECORD TOGGLE ====================

    /**
     * Toggle live-record. Stops it if running, otherwise targets the currently selected actor.
     */
    public static void onToggleRecord() {
        if (!FlashReplay.isInReplay()) return;

        ActorRecordingController ctrl = ActorRecordingController.INSTANCE;
        if (ctrl.isRecording()) {
            ctrl.disarm();
            ReplayUI.setInfoOverlayShort("Actor live-record: stopped");
            lastSampledTick = -1;
            return;
        }

        java.util.UUID actorId = resolveSelectedActorId();
        // A false result is reported as no actor selected.
        boolean armed = ctrl.toggle(actorId);
        lastSampledTick = -1;
        if (armed) {
            ReplayUI.setInfoOverlayShort("Actor live-record: ARMED (fly the camera to puppeteer)");
        } else {
            ReplayUI.setInfoOverlayShort("Actor live-record: no actor selected");
        }
    }

    /**
     * Stamp a single {@link ActorAction#SWING_MAIN} action keyframe at the current replay tick.
     */
    public static void onStampAction() {
        if (!FlashReplay.isInReplay()) return;
        ReplayServer replay = FlashReplay.getReplayServer();
        if (replay == null) return;
        EditorState editor = EditorStateManager.getCurrent();
        if (editor == null) return;

        int tick = replay.getReplayTick();
        java.util.UUID actorId = resolveSelectedActorId();
        ActorRecordingController.INSTANCE.stampAction(editor, tick, ActorAction.SWING_MAIN, actorId);
        ReplayUI.setInfoOverlayShort("Actor: stamped SWING_MAIN at tick " + tick);
    }

    // ==================== PER-FRAME SAMPLING ====================

    /**
     * Samples the camera entity's motion while live-recording: the puppet while possessing,
     * otherwise the local player / fly-cam. No-op when not recording or the tick was sampled.
     */
    public static void sampleIfRecording() {
        ActorRecordingController ctrl = ActorRecordingController.INSTANCE;
        // Resets the guard while idle so a later arm samples its first tick.
        if (!ctrl.isRecording()) {
            lastSampledTick = -1;
            return;
        }
        // Leaving the replay or losing the replay server stops recording rather than sampling into
        // nothing.
        if (!FlashReplay.isInReplay()) {
            ctrl.disarm();
            lastSampledTick = -1;
            return;
        }
        ReplayServer replay = FlashReplay.getReplayServer();
        if (replay == null) {
            ctrl.disarm();
            lastSampledTick = -1;
            return;
        }
        int tick = replay.getReplayTick();
        // Several frames can share one replay tick; only the first is sampled. A tick that moves
        // backwards still differs and is sampled.
        if (tick == lastSampledTick) return; // already captured this tick

        Minecraft mc = Minecraft.getInstance();
        // While possessing, the puppet IS the camera; otherwise it's the local player / fly-cam.
        Entity visualCam = mc.getCameraEntity();
        // Returns without setting lastSampledTick, so the same tick is retried next frame.
        if (visualCam == null) return;
        EditorState editor = EditorStateManager.getCurrent();
        if (editor == null) return;

        // Posture and physics come from the camera entity; while possessing, sneak and sprint
        // are taken from the driven input instead.
        boolean sneaking = visualCam.isShiftKeyDown();
        boolean sprinting = visualCam.isSprinting();
        boolean onGround = visualCam.onGround();
        PossessionController.DesiredMotion driven = PossessionController.INSTANCE.getDesired();
        // The desired motion is only used while possession is active, so a value left over after
        // exit is ignored.
        if (PossessionController.INSTANCE.isActive() && driven != null) {
            sneaking = driven.sneak();
            sprinting = driven.sprint();
        }
        net.minecraft.world.phys.Vec3 physVel = visualCam.getDeltaMovement();
        ctrl.sampleMotion(editor, tick,
                visualCam.getX(), visualCam.getY(), visualCam.getZ(),
                visualCam.getYRot(), visualCam.getXRot(), visualCam.getYHeadRot(),
                sneaking, sprinting, onGround,
                physVel.x, physVel.y, physVel.z);
        // Set only after a successful sample.
        lastSampledTick = tick;
    }

    /** Resolves the actor id for the currently-selected entity, or null if none matches. */
    @Nullable
    private static java.util.UUID resolveSelectedActorId() {
        java.util.UUID entityUuid = ReplayUI.getSelectedEntity();
        if (entityUuid == null) return null;
        EditorState editor = EditorStateManager.getCurrent();
        if (editor == null) return null;

        // Stays null when the entity is not loaded in the client level. It is then passed as null
        // to matchesRecordedEntity.
        Integer entityId = null;
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level != null) {
            Entity entity = level.getEntities().get(entityUuid);
            if (entity != null) entityId = entity.getId();
        }

        long stamp = editor.acquireRead();
        try {
            EditorScene scene = editor.getCurrentScene(stamp);
            if (scene == null) return null;
            for (Actor actor : scene.actors()) {
                // Scene order decides: the first actor matching by actor id or by recorded entity
                // wins.
                if (entityUuid.equals(actor.actorId)) return actor.actorId;
                if (actor.matchesRecordedEntity(entityUuid, entityId)) return actor.actorId;
            }
            return null;
        } finally {
            editor.release(stamp);
        }
    }
}
