package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TickrateKeyframe;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.SpeedKeyframeType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Vector3d;

/**
 * Authors fixed smoke-test actors into the editor scene and later recognises their replay puppets.
 * Each author method stores the tick and position it used so the matching checks can compare
 * against them. Tick fields start at -1 until their method succeeds.
 */
final class FlashReplayRuntimeSmoke {
    /**
     * Fixed UUIDs let each author method remove an earlier copy before adding a new one. They also
     * let the puppet checks match by UUID.
     */
    private static final UUID OPEN_REPLAY_ACTOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a501");
    private static final UUID OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a502");
    private static final UUID OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a509");
    private static final UUID OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50a");
    private static final UUID OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a504");
    private static final UUID OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a505");
    private static final UUID OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a503");
    /**
     * May not be registered at runtime. The Starcatcher method then skips instead of authoring an
     * empty-handed actor.
     */
    private static final Identifier STARCATCHER_ROD_ID = Identifier.parse("starcatcher:starcatcher_rod");
    private Vector3d openReplayActorSpawnPosition;
    private int openReplayActorActionStartTick = -1;
    private int openReplayActorActionStopTick = -1;
    private Vector3d openReplayActorActionPosition;
    private int openReplayActorFishingUseTick = -1;
    private Vector3d openReplayActorFishingUsePosition;
    private int openReplayActorStarcatcherFishingUseTick = -1;
    private Vector3d openReplayActorStarcatcherFishingUsePosition;
    private int openReplayActorJumpTick = -1;
    private Vector3d openReplayActorJumpPosition;
    private int openReplayActorEquipmentTick = -1;
    private Vector3d openReplayActorEquipmentPosition;

    /**
     * Falls back from the camera entity to the player and returns false if neither exists. In that
     * case nothing is authored and the stored ticks keep their previous values.
     */
    private boolean authorRuntimeSmokeActorActions(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        // With a replay tick of 100, sneaking starts at 103 and stops at 109.
        int startTick = spawnTick + 3;
        int stopTick = startTick + 6;
        // Every actor spawns two blocks along +X from the camera. The puppet checks accept
        // anything within two blocks of this stored point.
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        Actor actor = new Actor(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID, "Runtime Smoke Action Actor", 0x62D26F);
        // Only the spawn tick is clamped at zero. The keyframes below use the unclamped spawnTick.
        actor.spawnTick = Math.max(0, spawnTick);
        // Every actor except the persisted one gets -1 here. The persisted actor gets a despawn
        // tick 40 ticks after spawn.
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            // Removing first keeps rerunning the smoke from leaving two actors with the same UUID.
            scene.removeActor(OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID);
            scene.actors().add(actor);
            // The ensure calls must run after the actor is in the scene and before setKeyframe.
            // The keyframes are written to the track indices these calls set.
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.actionTrackIndex, startTick, new ActorActionKeyframe(ActorAction.SNEAK_START, "", 0));
            scene.setKeyframe(actor.tracks.actionTrackIndex, stopTick, new ActorActionKeyframe(ActorAction.SNEAK_STOP, "", 0));
        });

        this.openReplayActorActionStartTick = startTick;
        this.openReplayActorActionStopTick = stopTick;
        this.openReplayActorActionPosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorFishingUse(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        // The rod is equipped at spawn+2 and used at spawn+8, so it is held for six ticks before
        // the use action. With a replay tick of 100, that is 102 and 108.
        int equipmentTick = spawnTick + 2;
        int useTick = spawnTick + 8;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        // Pitch is fixed at 0 here instead of copying the camera pitch as the non-fishing actors
        // do.
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), 0.0F, camera.getYHeadRot(), false, false, true);
        ActorIdentity identity = new ActorIdentity();
        // Slot 0 holds the rod that USE_ITEM acts on.
        identity.inventory[0] = new ItemStack(Items.FISHING_ROD);

        Actor actor = new Actor(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID, "Runtime Smoke Fishing Actor", 0x4AA3DF);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, equipmentTick, new ActorEquipmentKeyframe(identity));
            scene.setKeyframe(actor.tracks.actionTrackIndex, useTick, new ActorActionKeyframe(ActorAction.USE_ITEM, "", 0));
        });

        this.openReplayActorFishingUseTick = useTick;
        this.openReplayActorFishingUsePosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorStarcatcherFishingUse(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        // An unregistered id maps to ItemStack.EMPTY. Nothing is authored, and the Starcatcher
        // tick stays -1.
        ItemStack rod = BuiltInRegistries.ITEM.getOptional(STARCATCHER_ROD_ID)
            .map(ItemStack::new)
            .orElse(ItemStack.EMPTY);
        if (rod.isEmpty()) {
            FlashReplay.LOGGER.warn("[Flash Replay] Starcatcher rod is not registered in this runtime; skipping Starcatcher fishing-use smoke");
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        int equipmentTick = spawnTick + 2;
        int useTick = spawnTick + 8;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), 0.0F, camera.getYHeadRot(), false, false, true);
        ActorIdentity identity = new ActorIdentity();
        identity.inventory[0] = rod;

        Actor actor = new Actor(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID, "Runtime Smoke Starcatcher Fishing Actor", 0x8E5CF7);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, equipmentTick, new ActorEquipmentKeyframe(identity));
            scene.setKeyframe(actor.tracks.actionTrackIndex, useTick, new ActorActionKeyframe(ActorAction.USE_ITEM, "", 0));
        });

        this.openReplayActorStarcatcherFishingUseTick = useTick;
        this.openReplayActorStarcatcherFishingUsePosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorJump(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        int jumpTick = spawnTick + 8;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        Actor actor = new Actor(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID, "Runtime Smoke Jump Actor", 0x5DADEC);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.actionTrackIndex, jumpTick, new ActorActionKeyframe(ActorAction.JUMP, "", 0));
        });

        this.openReplayActorJumpTick = jumpTick;
        this.openReplayActorJumpPosition = position;
        return true;
    }

    private boolean authorRuntimeSmokeActorEquipment(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int spawnTick = replayServer.getReplayTick();
        // With a replay tick of 100, the equipment keyframe lands at 103.
        int equipmentTick = spawnTick + 3;
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        ActorIdentity identity = new ActorIdentity();
        // runtimeSmokeEquipmentMatches expects the sword in the main hand, the helmet on the head
        // and the shield in the off hand. Indices 0, 39 and 40 must keep landing in those slots.
        identity.inventory[0] = new ItemStack(Items.DIAMOND_SWORD);
        identity.inventory[39] = new ItemStack(Items.GOLDEN_HELMET);
        identity.inventory[40] = new ItemStack(Items.SHIELD);

        Actor actor = new Actor(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID, "Runtime Smoke Equipment Actor", 0xF7D154);
        actor.spawnTick = Math.max(0, spawnTick);
        actor.despawnTick = -1;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, spawnTick, initialMotion);
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, equipmentTick, new ActorEquipmentKeyframe(identity));
        });

        this.openReplayActorEquipmentTick = equipmentTick;
        this.openReplayActorEquipmentPosition = position;
        return true;
    }

    private boolean authorRuntimeSmokePersistedActor(Minecraft minecraft, EditorState editorState, ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        int tick = replayServer.getReplayTick();
        Vector3d position = new Vector3d(camera.getX() + 2.0D, camera.getY(), camera.getZ());
        ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(position, camera.getYRot(), camera.getXRot(), camera.getYHeadRot(), false, false, true);
        Actor actor = new Actor(OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID, "Runtime Smoke Persisted Actor", 0xFFB347);
        // With a replay tick of 100, the actor spawns at 100, sneaks at 102, unsneaks at 104 and
        // despawns at 140. Both actions fall inside its lifetime.
        actor.spawnTick = Math.max(0, tick);
        actor.despawnTick = tick + 40;
        actor.entityTypeId = "minecraft:player";

        ActorSceneAccess.mutate(editorState, scene -> {
            scene.removeActor(OPEN_REPLAY_ACTOR_PERSIST_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, tick, initialMotion);
            // These two action keyframes meet the ">= 2 action keyframes" rule in
            // persistedActorGraphPresent.
            scene.setKeyframe(actor.tracks.actionTrackIndex, tick + 2, new ActorActionKeyframe(ActorAction.SNEAK_START, "", 0));
            scene.setKeyframe(actor.tracks.actionTrackIndex, tick + 4, new ActorActionKeyframe(ActorAction.SNEAK_STOP, "", 0));
        });
        return true;
    }

    /**
     * The one-element array carries the result out of the lambda, since a local boolean could not
     * be assigned inside it. The result stays false if the lambda never runs.
     */
    private boolean authorRuntimeSmokeCurves(EditorState editorState) {
        boolean[] authored = new boolean[] { false };
        ActorSceneAccess.mutate(editorState, scene -> {
            // Iterating backwards keeps removal by index from skipping the element that shifts
            // into the removed slot. Both tracks share this name, so both are removed on a rerun.
            for (int index = scene.keyframeTracks.size() - 1; index >= 0; index--) {
                KeyframeTrack track = scene.keyframeTracks.get(index);
                if ("Runtime Smoke Curve Editor".equals(track.customName)) {
                    scene.removeKeyframeTrack(index);
                }
            }

            KeyframeTrack fovTrack = new KeyframeTrack(FOVKeyframeType.INSTANCE);
            fovTrack.customName = "Runtime Smoke Curve Editor";
            // FOV goes 55 → 82 → 42 and tick rate goes 10 → 20 → 5, both at ticks 0, 48 and 96.
            // This gives each curve one rise and one fall.
            fovTrack.keyframesByTick.put(0, new FOVKeyframe(55.0F));
            fovTrack.keyframesByTick.put(48, new FOVKeyframe(82.0F));
            fovTrack.keyframesByTick.put(96, new FOVKeyframe(42.0F));

            KeyframeTrack speedTrack = new KeyframeTrack(SpeedKeyframeType.INSTANCE);
            speedTrack.customName = "Runtime Smoke Curve Editor";
            speedTrack.keyframesByTick.put(0, new TickrateKeyframe(10.0F));
            speedTrack.keyframesByTick.put(48, new TickrateKeyframe(20.0F));
            speedTrack.keyframesByTick.put(96, new TickrateKeyframe(5.0F));

            scene.keyframeTracks.add(fovTrack);
            scene.keyframeTracks.add(speedTrack);
            authored[0] = true;
        });
        return authored[0];
    }

    /**
     * A puppet matches only if its entity id is at least 2,000,000, its UUID is the smoke actor's,
     * and it is within 2 blocks of the stored spawn point. Squared distance 4.0 corresponds to 2
     * blocks.
     */
    private boolean runtimeSmokePuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorSpawnPosition;
        // Null until an author method has stored a position, so nothing matches before authoring.
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * The actor must exist, have a non-empty motion track, and have at least two action keyframes.
     * This is the shape authorRuntimeSmokePersistedActor writes. The stamp is released in finally
     * on every return path.
     */
    private static boolean persistedActorGraphPresent(EditorState editorState, UUID actorId) {
        if (editorState == null) {
            return false;
        }
        long stamp = editorState.acquireWrite();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return false;
            }
            Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
            if (actor == null) {
                return false;
            }
            KeyframeTrack motionTrack = actor.tracks.getMotionTrack(scene);
            KeyframeTrack actionTrack = actor.tracks.getActionTrack(scene);
            return motionTrack != null
                && actionTrack != null
                && !motionTrack.keyframesByTick.isEmpty()
                && actionTrack.keyframesByTick.size() >= 2;
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Checks only that the actor exists in the current scene, not its tracks. A null state or
     * scene counts as absent.
     */
    private static boolean persistedActorPresent(EditorState editorState, UUID actorId) {
        if (editorState == null) {
            return false;
        }
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene != null && ActorSceneAccess.find(scene.actors(), actorId) != null;
        } finally {
            editorState.release(stamp);
        }
    }

    private boolean runtimeSmokeActionPuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_ACTION_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorActionPosition;
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * The same three rules as the other puppet checks, written as one expression.
     */
    private boolean runtimeSmokeFishingUsePuppetMatches(Entity puppet) {
        Vector3d expected = this.openReplayActorFishingUsePosition;
        return puppet.getId() >= 2_000_000
            && OPEN_REPLAY_ACTOR_FISHING_USE_SMOKE_ID.equals(puppet.getUUID())
            && expected != null
            && puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * The box is inflated by 24 and then trimmed to a 24-block radius, which is 576 squared. The
     * box alone would also admit its corners, up to about 41.6 blocks away. Returns the first live
     * bobber found.
     */
    private static Optional<FishingHook> findRuntimeSmokeFishingHook(ServerLevel level, Entity puppet) {
        return level.getEntities(EntityType.FISHING_BOBBER, puppet.getBoundingBox().inflate(24.0D), hook -> !hook.isRemoved()).stream()
            .filter(hook -> hook.distanceToSqr(puppet) <= 24.0D * 24.0D)
            .findFirst();
    }

    private boolean runtimeSmokeStarcatcherFishingUsePuppetMatches(Entity puppet) {
        Vector3d expected = this.openReplayActorStarcatcherFishingUsePosition;
        return puppet.getId() >= 2_000_000
            && OPEN_REPLAY_ACTOR_STARCATCHER_FISHING_USE_SMOKE_ID.equals(puppet.getUUID())
            && expected != null
            && puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * An unregistered type id gives an empty result instead of an exception. A match must be a
     * live Projectile of that type whose owner is this puppet.
     */
    private static Optional<Entity> findRuntimeSmokeEntityByType(ServerLevel level, Identifier entityTypeId, Entity puppet) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entityTypeId).orElse(null);
        if (type == null) {
            return Optional.empty();
        }
        // The cast picks the overload that takes an excluded entity. Passing null excludes none.
        return level.getEntities((Entity) null, puppet.getBoundingBox().inflate(24.0D), entity ->
            entity != null
                && !entity.isRemoved()
                && entity.getType() == type
                && entity instanceof Projectile projectile
                && projectile.getOwner() == puppet
        ).stream().findFirst();
    }

    private boolean runtimeSmokeJumpPuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_JUMP_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorJumpPosition;
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    private boolean runtimeSmokeEquipmentPuppetMatches(Entity puppet) {
        if (puppet.getId() < 2_000_000) {
            return false;
        }
        if (!OPEN_REPLAY_ACTOR_EQUIPMENT_SMOKE_ID.equals(puppet.getUUID())) {
            return false;
        }
        Vector3d expected = this.openReplayActorEquipmentPosition;
        if (expected == null) {
            return false;
        }
        return puppet.distanceToSqr(expected.x, expected.y, expected.z) <= 4.0D;
    }

    /**
     * is(Item) compares only the item, so stack count and components do not affect the match.
     */
    private static boolean runtimeSmokeEquipmentMatches(LivingEntity living) {
        return living.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.DIAMOND_SWORD)
            && living.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET)
            && living.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD);
    }
}
