package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorEquipment;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorPose;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side driver for scene actors during playback. Each applied tick it walks the current
 * scene and, for every active actor, applies its tracks (equipment, motion, actions, emotes,
 * animation and pose) onto the actor's puppet or recorded entity.
 *
 * <p>Entities are resolved through the supplied lookups on every tick, so the director never
 * holds entity references between ticks.
 */
public class ActorDirector {

    /**
     * Log name shared by the actor-apply and Emotecraft failure messages; both are throttled by
     * their own counters.
     */
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("flashreplay/actor-director");
    /**
     * Counts actor-apply failures across all actors; only the 1st to 5th and every 200th failure
     * are logged.
     */
    private long applyFailures = 0L;

    /** Per-actor state for the discrete action applier (interaction system). */
    private final Map<UUID, ActionTrackApplier> actionAppliers = new HashMap<>();
    /**
     * Remembers which entity each actor's pose was last published to, so dropping or moving an
     * actor clears the right entity.
     */
    private final ActorPosePublicationState posePublicationState = new ActorPosePublicationState();
    private final ActionTrackApplier.ActionSink actionSink;

    /** Last tick actors were applied; -1 before the first applied tick. */
    private int lastAppliedTick = -1;
    // Player-surrogate physics state (jump/gravity) for a possessed PLAYER actor.
    private double possessedVy = 0.0;
    // Edge-detection for attack swings while the attack input is held.
    private boolean prevAttackHeld = false;
    /**
     * Ticks the attack input has been held; it is 0 on the first held tick and reset to 0 on
     * release.
     */
    private int attackHeldTicks = 0;
    // Edge-detection for use-item so a held button fires once per press, not every frame.
    private boolean prevUseHeld = false;
    // Actor whose input the possession state fields above currently belong to; null when none.
    @Nullable
    private UUID possessedActorId = null;
    /**
     * Kept apart from applyFailures so emote errors do not use up the actor-failure log budget.
     */
    private long emoteCompatFailures;

    /**
     * Uses ActorInteractionSink.INSTANCE; the package-private constructor lets a different sink
     * receive the actions.
     */
    public ActorDirector() {
        this(ActorInteractionSink.INSTANCE);
    }

    ActorDirector(ActionTrackApplier.ActionSink actionSink) {
        this.actionSink = actionSink;
    }

    /**
     * Applies the tracks of all active actors at {@code tick}.
     *
     * @param editorState         current editor state (may be null/empty)
     * @param tick                absolute replay tick
     * @param recordedEntityResolver resolves an active recorded actor to a live entity, or null
     * @param puppetByActorId       resolves an actor id to its live puppet entity, or null
     */
    public void applyTick(@Nullable EditorState editorState, int tick,
                          Function<Actor, @Nullable Entity> recordedEntityResolver,
                          Function<UUID, @Nullable Entity> puppetByActorId) {
        // A null state clears every published pose but leaves lastAppliedTick as it was, so the
        // next tick is still measured against it.
        if (editorState == null) {
            posePublicationState.clearAll();
            return;
        }
        ActorRenderIdentityPublisher.beginFrame(editorState);
        // Hidden actors are rebuilt from scratch each tick; inactive or missing actors drop out of
        // the set.
        editorState.hiddenActors.clear();
        // Any tick that is not exactly lastAppliedTick+1 counts as a seek.
        int prevTick = lastAppliedTick;
        // With prevTick 10, tick 10 or 11 counts as continuous, while 9 or 12 is a seek; the first
        // tick after reset is always a seek.
        boolean seeked = prevTick < 0 || tick < prevTick || tick > prevTick + 1;
        // Emotecraft compatibility: re-sync on seek and note the current tick. Failures are caught
        // so the tick loop keeps running; the emote frame just degrades for this tick.
        try {
            // The first tick has no previous position to seek from, so only noteTick runs.
            if (seeked && prevTick >= 0) {
                com.mivefen.flashreplay.compat.emote.EmotecraftPlayback.seekTo(prevTick, tick);
            }
            com.mivefen.flashreplay.compat.emote.EmotecraftPlayback.noteTick(tick);
        } catch (Throwable t) {
            this.recordEmoteCompatFailure(t);
        }
        java.util.Set<UUID> activeActorIds = new java.util.HashSet<>();
        java.util.Set<UUID> activeRenderIdentityIds = new java.util.HashSet<>();
        boolean hadScene = false;
        // The read stamp is released in finally, so an exception from a resolver cannot leave the
        // state locked.
        long stamp = editorState.acquireRead();
        try {
            List<EditorScene> scenes = editorState.getScenes(stamp);
            if (scenes == null || scenes.isEmpty()) {
                // no scene loaded
            } else {
                EditorScene scene = editorState.getCurrentSceneOrNull(stamp);
                if (scene != null) {
                    hadScene = true;
                    for (Actor actor : scene.actors()) {
                        // Skipped actors stay out of activeActorIds, so their pose and
                        // action-applier state are dropped after the loop.
                        if (actor == null || !actor.activeAtTick(tick)) continue;
                        activeActorIds.add(actor.actorId);
                        if (actor.isRecordedOverride()) {
                            Entity target = recordedEntityResolver.apply(actor);
                            if (target != null) {
                                try {
                                    // A publish failure is logged and the entity still counts as
                                    // active; track application continues.
                                    ActorRenderIdentityPublisher.publish(editorState, actor, target.getUUID(), renderIdentityAtTick(actor, scene, tick));
                                } catch (Throwable t) {
                                    this.recordActorApplyFailure(actor, t);
                                }
                                activeRenderIdentityIds.add(target.getUUID());
                            }
                            // Recorded actor uses its own recorded entity; its tracks are still
                            // applied to that real entity each tick.
                            this.applyActorTracksSafely(actor, scene, target, prevTick, tick, seeked);
                            if (!actor.visible && target != null) {
                                editorState.hiddenActors.add(target.getUUID());
                            }
                            continue;
                        }
                        // The render identity is published under the actor id even when no puppet
                        // entity resolves this tick.
                        Entity puppet = puppetByActorId.apply(actor.actorId);
                        try {
                            ActorRenderIdentityPublisher.publish(editorState, actor, actor.actorId, renderIdentityAtTick(actor, scene, tick));
                        } catch (Throwable t) {
                            this.recordActorApplyFailure(actor, t);
                        }
                        activeRenderIdentityIds.add(actor.actorId);
                        this.applyActorTracksSafely(actor, scene, puppet, prevTick, tick, seeked);
                        if (!actor.visible) {
                            editorState.hiddenActors.add(actor.actorId);
                        }
                    }
                }
            }
        } finally {
            editorState.release(stamp);
        }
        // Without a scene, lastAppliedTick and the action appliers are left as they are.
        if (!hadScene) {
            posePublicationState.clearAll();
            editorState.hiddenActors.clear();
            ActorRenderIdentityPublisher.endFrame(editorState, activeRenderIdentityIds);
            return;
        }
        // Inactive actors lose their published pose here.
        posePublicationState.retainOnly(activeActorIds);
        // Drop action-applier state for actors that are not active this tick so the map can't
        // grow without bound on long scenes.
        actionAppliers.keySet().retainAll(activeActorIds);
        ActorRenderIdentityPublisher.endFrame(editorState, activeRenderIdentityIds);
        // This is only reached when a scene was applied, so the seek detection counts from the
        // last scene tick.
        lastAppliedTick = tick;
    }

    @Nullable
    private static ActorIdentity renderIdentityAtTick(Actor actor, EditorScene scene, int tick) {
        var equipmentTrack = actor.tracks.getEquipmentTrack(scene);
        if (equipmentTrack != null) {
            var change = equipmentTrack.createKeyframeChange(tick, null);
            if (change instanceof KeyframeChangeActorEquipment equipment && equipment.identity() != null) {
                return equipment.identity();
            }
        }
        return actor.identity;
    }

    /**
     * Catching here keeps one failing actor from stopping the rest of the scene loop.
     */
    private void applyActorTracksSafely(Actor actor, EditorScene scene, @Nullable Entity target,
                                        int prevTick, int tick, boolean seeked) {
        try {
            applyActorTracks(actor, scene, target, prevTick, tick, seeked);
        } catch (Throwable t) {
            this.recordActorApplyFailure(actor, t);
        }
    }

    private void recordActorApplyFailure(Actor actor, Throwable t) {
        long n = ++applyFailures;
        // For example, failures 1 to 5 are logged, then 200, 400, and so on.
        if (n <= 5 || n % 200 == 0) {
            LOGGER.error("Actor apply failed for actor {} (#{}); skipping this actor this tick", actor.actorId, n, t);
        }
        // The failed actor's pose is cleared so no stale pose stays on its entity.
        this.posePublicationState.clear(actor.actorId);
    }

    private void recordEmoteCompatFailure(Throwable t) {
        long n = ++emoteCompatFailures;
        if (n <= 5 || n % 200 == 0) {
            LOGGER.error("Emotecraft replay compat failed (#{}); degrading this emote frame", n, t);
        }
    }

    private void applyActorTracks(Actor actor, EditorScene scene, @Nullable Entity target,
                                  int prevTick, int tick, boolean seeked) {
        // With no entity, no tracks run and no action applier is created for the actor.
        if (target == null) {
            this.posePublicationState.clear(actor.actorId);
            return;
        }
        // Recording-less actors are inserted puppets; recorded overrides reuse the live recorded
        // entity and must not have their gravity changed.
        boolean insertedPuppet = !actor.isRecordedOverride();
        if (insertedPuppet) {
            // This is reapplied every tick for inserted puppets only.
            target.setNoGravity(true);
        }
        // Equipment is applied every tick.
        EquipmentTrackApplier.applyAt(target, actor.tracks.getEquipmentTrack(scene), tick);
        // WASD/mouse possession overrides the track's scripted motion for this actor.
        if (PossessionController.INSTANCE.isPossessed(actor.actorId)) {
            if (!actor.actorId.equals(possessedActorId)) {
                possessedActorId = actor.actorId;
                possessedVy = 0;
                prevUseHeld = false;
                prevAttackHeld = false;
                attackHeldTicks = 0;
            }
            // If d is null or the target is not a ServerPlayer, neither possession input nor the
            // motion track moves the target this tick.
            PossessionController.DesiredMotion d = PossessionController.INSTANCE.getDesired();
            if (d != null && target instanceof net.minecraft.server.level.ServerPlayer puppet) {
                // 1. Drive the player's own head/body rotation to the mouse-look direction.
                puppet.setYRot(d.yaw());
                puppet.setXRot(d.pitch());
                puppet.setYHeadRot(d.headYaw());
                // 1b. Drive sneak/sprint state.
                puppet.setShiftKeyDown(d.sneak());
                puppet.setSprinting(d.sprint());
                // 2. Relative WASD movement: rotate the forward/strafe input by the yaw, then apply
                //    server-side motion.
                double speed = d.sneak() ? 0.06 : (d.sprint() ? 0.28 : 0.16);
                double f = d.forward(), s = d.strafe();
                double len = Math.sqrt(f * f + s * s);
                double vx = 0.0, vz = 0.0;
                if (len > 0.0001) {
                    // For example, f=1 and s=1 give len≈1.414, so each becomes ≈0.707; an input
                    // with len ≤ 1 keeps its magnitude.
                    if (len > 1.0) { f /= len; s /= len; }   // normalize diagonal so it isn't faster
                    double yawRad = Math.toRadians(d.yaw());
                    double sin = Math.sin(yawRad), cos = Math.cos(yawRad);
                    // Minecraft forward = (-sin, cos), left = (cos, sin).
                    vx = (-f * sin) + (s * cos);
                    vz = (f * cos) + (s * sin);
                    vx *= speed;
                    vz *= speed;
                }
                // 2b. Server-side jump + gravity: only jump while grounded; integrate vertical
                //     motion against gravity each tick.
                if (puppet.onGround()) {
                    // Vertical motion restarts from the ground each tick, with 0.42 for a jump.
                    possessedVy = d.jump() ? 0.42 : 0.0;
                } else {
                    // For example, 0.42 becomes (0.42−0.08)×0.98 = 0.3332 on the next airborne
                    // tick.
                    possessedVy = (possessedVy - 0.08) * 0.98;   // gravity + slight drag
                    if (possessedVy < -3.0) possessedVy = -3.0;  // terminal fall speed
                }
                puppet.setDeltaMovement(vx, possessedVy, vz);
                // move() applies collision.
                puppet.move(net.minecraft.world.entity.MoverType.SELF, puppet.getDeltaMovement());
                puppet.setOnGround(puppet.onGround());
                // 3. Attack / use input -> attack swings (continuous while held) + item use.
                if (d.attackHeld()) {
                    // Raycast-attack on press, then every 6 ticks while held.
                    if (!prevAttackHeld || (attackHeldTicks % 6 == 0)) {
                        driveAttack(puppet);
                    }
                    attackHeldTicks++;
                } else {
                    attackHeldTicks = 0;
                }
                prevAttackHeld = d.attackHeld();
                // Use fires only on the tick the button goes from released to held.
                if (d.useHeld() && !prevUseHeld) {
                    driveUse(puppet);
                }
                prevUseHeld = d.useHeld();
            }
        } else {
            // The possession input state is held in single director-wide fields, not per actor,
            // so it is only reset when the actor it belongs to is no longer possessed.
            if (actor.actorId.equals(possessedActorId)) {
                possessedActorId = null;
                possessedVy = 0;
                prevUseHeld = false;
                prevAttackHeld = false;
                attackHeldTicks = 0;
            }
            // Scripted position/rotation from the motion track.
            MotionTrackApplier.applyAt(target, actor.tracks.getMotionTrack(scene), tick);
        }
        // Discrete interactions (attack/break/place/use/interact/EF animation).
        KeyframeTrack actionTrack = actor.tracks.getActionTrack(scene);
        // The applier is created lazily and pruned in applyTick once the actor is inactive.
        ActionTrackApplier actionApplier = actionAppliers.computeIfAbsent(actor.actorId, id -> new ActionTrackApplier());
        // onSeek runs before apply on the same tick.
        if (seeked) actionApplier.onSeek(tick);
        // A POSSESSED actor is locally driven — don't let the programmed action track fight it.
        if (!PossessionController.INSTANCE.isPossessed(actor.actorId)) {
            actionApplier.apply(target, actionTrack, prevTick, tick, actionSink);
        }
        // Emotecraft emote playback, skipped while possessed.
        if (!PossessionController.INSTANCE.isPossessed(actor.actorId)) {
            com.mivefen.flashreplay.compat.emote.EmotecraftPlayback.applyActorEmote(
                target, actor.currentEmote, actor.emoteLoop);
        }

        // Pose/parent overrides are published unless the animation track already published this
        // entity's pose; parent overrides are published in both cases.
        KeyframeTrack poseTrack = actor.tracks.getPoseTrack(scene);
        // Empty defaults mean a missing or non-pose keyframe makes publish clear the entity's
        // pose.
        Map<String, BodyPartPose> pose = Collections.emptyMap();
        Map<String, String> parentOverrides = Collections.emptyMap();
        if (poseTrack != null) {
            var poseChange = poseTrack.createKeyframeChange(tick, null);
            if (poseChange instanceof KeyframeChangeActorPose actorPose) {
                if (actorPose.parts() != null) pose = actorPose.parts();
                if (actorPose.parentOverrides() != null) parentOverrides = actorPose.parentOverrides();
            }
        }
        boolean animationPublished = false;
        if (!PossessionController.INSTANCE.isPossessed(actor.actorId)) {
            animationPublished =
                com.mivefen.flashreplay.actor.playback.AnimationTrackApplier.applyAt(
                    target, actor.tracks.getAnimationTrack(scene), tick, seeked);
        }
        // When the animation track published, the pose-track parts are ignored, but parent
        // overrides are still sent.
        if (animationPublished) {
            this.posePublicationState.noteExternalPublication(actor.actorId, target.getId());
            PoseTrackApplier.publishParentOverrides(target.getId(), parentOverrides);
        } else {
            this.posePublicationState.publish(actor.actorId, target.getId(), pose, parentOverrides, seeked);
        }
    }

    /** Raycast-attacks whatever the puppet is aiming at (nearest entity within melee reach + swing). */
    private void driveAttack(net.minecraft.server.level.ServerPlayer puppet) {
        net.minecraft.world.phys.Vec3 eye = puppet.getEyePosition(1.0f);
        net.minecraft.world.phys.Vec3 look = puppet.getViewVector(1.0f);
        double reach = 3.0;
        net.minecraft.world.phys.Vec3 end = eye.add(look.x * reach, look.y * reach, look.z * reach);
        // The swept box is grown by 1 block; candidates are limited to a squared distance of 9,
        // which is the 3-block reach.
        net.minecraft.world.phys.AABB box = puppet.getBoundingBox().expandTowards(look.x * reach, look.y * reach, look.z * reach).inflate(1.0);
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
            puppet, eye, end, box, e -> e != puppet && e.isPickable(), reach * reach);
        if (hit != null && hit.getEntity() != null) {
            puppet.attack(hit.getEntity());
        }
        // The swing plays whether or not anything was hit.
        puppet.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /**
     * Called only on the press edge of the use input.
     */
    private void driveUse(net.minecraft.server.level.ServerPlayer puppet) {
        // Fire the held item through the action sink as a synthetic USE_ITEM keyframe without a target.
        actionSink.accept(puppet, new com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe(
            com.mivefen.flashreplay.actor.ActorAction.USE_ITEM, "", 0));
    }

    /** Clears all per-playback state so a fresh playback starts clean. */
    public void reset() {
        // The failure counters are not reset, so log throttling continues across playbacks.
        actionAppliers.clear();
        lastAppliedTick = -1;
        possessedVy = 0;
        prevAttackHeld = false;
        attackHeldTicks = 0;
        prevUseHeld = false;
        possessedActorId = null;
        posePublicationState.clearAll();
        // Reset Emotecraft playback and the compat caches.
        com.mivefen.flashreplay.compat.emote.EmotecraftPlayback.reset();
        com.mivefen.flashreplay.compat.CompatReplayCaches.clearAll();
    }
}
