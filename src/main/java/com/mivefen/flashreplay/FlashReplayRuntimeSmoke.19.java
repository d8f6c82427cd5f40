package com.mivefen.flashreplay;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.editor.ui.actor.ActorPanelState;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

final class FlashReplayRuntimeSmoke {
    /**
     * Fixed ids let repeated runs find and replace the same actors instead of adding new ones.
     */
    private static final UUID OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a506");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a507");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50b");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_GOLEM_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50c");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50d");
    private static final UUID OPEN_REPLAY_ACTOR_MULTISELECT_HORSE_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a50e");
    private static final UUID OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID = UUID.fromString("00000000-0000-0000-0000-00000000a508");

    private boolean openReplayFinished;
    private boolean openReplayActorPanelFixtureAuthored;
    private boolean openReplayActorMultiSelectFixtureAuthored;

    /**
     * The head is tilted 12.5° and turned -4°, stored as radians. Scale stays at 1, and the pose
     * is additive on top of the base animation.
     */
    private static Map<String, BodyPartPose> runtimeSmokeActorStudioReferenceHeadPose() {
        return Map.of(
            "head",
            new BodyPartPose(
                (float) Math.toRadians(12.5D),
                (float) Math.toRadians(-4.0D),
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                1.0F,
                1.0F,
                1.0F,
                true,
                Optional.empty(),
                BodyPartPose.Mode.ADDITIVE
            )
        );
    }

    private static boolean runtimeSmokeActorPoseFlipOriginal(final EditorState editorState, final int tick) {
        // A lambda can only capture effectively final locals, so this one-slot array carries the
        // check result out of the mutate callback. The check always runs against the actor panel
        // fixture's id.
        final boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> result[0] = runtimeSmokeActorPoseFlipOriginal(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, tick));
        return result[0];
    }

    private static boolean runtimeSmokeActorPoseFlipMirrored(final EditorState editorState, final int tick) {
        final boolean[] result = new boolean[1];
        ActorSceneAccess.mutate(editorState, scene -> result[0] = runtimeSmokeActorPoseFlipMirrored(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID, tick));
        return result[0];
    }

    private static boolean runtimeSmokeActorPoseFlipOriginal(final EditorScene scene, final UUID actorId, final int tick) {
        final Map<String, BodyPartPose> parts = runtimeSmokeActorPoseAt(scene, actorId, tick);
        final BodyPartPose rightArm = parts.get("right_arm");
        // The unflipped pose must hold exactly one part, right_arm, at posX 0.35 with positive
        // yaw. The mirrored check below expects left_arm at -0.35 with negative yaw.
        return parts.size() == 1 && rightArm != null && nearly(rightArm.posX(), 0.35F) && sameYawSign(rightArm, 1);
    }

    private static boolean runtimeSmokeActorPoseFlipMirrored(final EditorScene scene, final UUID actorId, final int tick) {
        final Map<String, BodyPartPose> parts = runtimeSmokeActorPoseAt(scene, actorId, tick);
        final BodyPartPose leftArm = parts.get("left_arm");
        return parts.size() == 1 && leftArm != null && nearly(leftArm.posX(), -0.35F) && sameYawSign(leftArm, -1);
    }

    private static Map<String, BodyPartPose> runtimeSmokeActorPoseAt(final EditorScene scene, final UUID actorId, final int tick) {
        final Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        // A missing actor or a pose track index outside the scene's track list yields an empty
        // map. The flip checks then fail on size.
        if (actor == null || actor.tracks.poseTrackIndex < 0 || actor.tracks.poseTrackIndex >= scene.keyframeTracks.size()) {
            return Map.of();
        }

        final Keyframe keyframe = scene.keyframeTracks.get(actor.tracks.poseTrackIndex).keyframesByTick.get(tick);
        // If there is no keyframe at this tick, or the keyframe is not a pose keyframe, the result
        // is empty.
        return keyframe instanceof final ActorPoseKeyframe pose ? pose.parts : Map.of();
    }

    private static boolean nearly(final float value, final float expected) {
        return Math.abs(value - expected) < 0.0001F;
    }

    private static boolean sameYawSign(final BodyPartPose pose, final int sign) {
        final float yaw = pose.resolvedRotationZYX().y;
        // Yaw is in radians. 1.55 sits just under π/2 (about 1.5708), so only a near quarter-turn
        // in the expected direction passes. A small or opposite yaw fails.
        return sign > 0 ? yaw > 1.55F : yaw < -1.55F;
    }

    private static boolean runtimeSmokeCommittedEquipmentMatches(final LivingEntity living) {
        return living.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.NETHERITE_SWORD)
            && living.getItemBySlot(EquipmentSlot.CHEST).is(Items.GOLDEN_CHESTPLATE)
            && living.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET)
            && living.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.GOLDEN_APPLE);
    }

    private static boolean runtimeSmokeRenderModifierEquipmentMatches(final EditorState editorState, final LivingEntity living) {
        final UUID id = living.getUUID();
        final Float opacity = editorState.actorOpacity.get(id);
        final Integer bodyTint = editorState.actorBodyTint.get(id);
        // Both stacks must show foil while the actor is also listed in actorSuppressGlint. The
        // glint and the suppression request are checked together.
        return living.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.NETHERITE_SWORD)
            && living.getItemBySlot(EquipmentSlot.MAINHAND).hasFoil()
            && living.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET)
            && living.getItemBySlot(EquipmentSlot.HEAD).hasFoil()
            && opacity != null
            && Math.abs(opacity - 0.42F) < 0.0001F
            && bodyTint != null
            && bodyTint == 0xFFFF7A30
            && editorState.actorSuppressGlint.contains(id);
    }

    private static ItemStack runtimeSmokeGlintOverrideStack() {
        final ItemStack stack = new ItemStack(Items.NETHERITE_SWORD);
        // The glint override makes the stack render with foil without carrying any enchantment.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
        return stack;
    }

    private static ItemStack runtimeSmokeGlintArmorStack() {
        final ItemStack stack = new ItemStack(Items.DIAMOND_HELMET);
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
        return stack;
    }

    private static Vector3d runtimeSmokeActorExportActorPosition(final Entity camera) {
        // The actor is placed 4 blocks along +Z from the camera. With yaw 0 it faces +Z.
        return new Vector3d(camera.getX(), camera.getY(), camera.getZ() + 4.0D);
    }

    private static float runtimeSmokeActorExportActorYaw() {
        return 0.0F;
    }

    private static Vec3 runtimeSmokeActorExportCameraPosition(final Vector3d actorPosition) {
        // The camera sits 3 blocks further along +Z and 1.25 up. Yaw 180 faces -Z, back toward the
        // actor.
        return new Vec3(actorPosition.x, actorPosition.y + 1.25D, actorPosition.z + 3.0D);
    }

    private static float runtimeSmokeActorExportCameraYaw() {
        return 180.0F;
    }

    private static float runtimeSmokeActorExportCameraPitch() {
        return 0.0F;
    }

    private static Vec3 runtimeSmokeActorCustomCapeExportCameraPosition(final Vector3d actorPosition) {
        // The camera is 3.25 blocks along both +X and +Z. Yaw 135 looks along -X and -Z, toward
        // the actor.
        return new Vec3(actorPosition.x + 3.25D, actorPosition.y + 1.25D, actorPosition.z + 3.25D);
    }

    private static float runtimeSmokeActorCustomCapeExportCameraYaw() {
        return 135.0F;
    }

    private static float runtimeSmokeActorCustomCapeExportActorYaw() {
        return runtimeSmokeActorExportActorYaw();
    }

    private static float runtimeSmokeActorCustomCapeExportCameraPitch() {
        return 0.0F;
    }

    private static Vec3 runtimeSmokeActorMobAnimationExportCameraPosition(final Vector3d actorPosition) {
        // The camera is 4.25 blocks along -X. Yaw -90 looks along +X, toward the actor.
        return new Vec3(actorPosition.x - 4.25D, actorPosition.y + 1.25D, actorPosition.z + 0.35D);
    }

    private static float runtimeSmokeActorMobAnimationExportCameraYaw() {
        return -90.0F;
    }

    private static float runtimeSmokeActorMobAnimationExportCameraPitch() {
        return 0.0F;
    }

    private static boolean scaleEquals(final ActorIdentity identity, final String key, final float expected) {
        // A missing scale map or key counts as a mismatch, never as a default of 1.
        final Float value = identity.pehkuiScales == null ? null : identity.pehkuiScales.get(key);
        return value != null && Math.abs(value - expected) < 0.0001F;
    }

    private static boolean stackIs(final ActorIdentity identity, final int slot, final Item item) {
        // A missing inventory or an out-of-range slot reads as a mismatch instead of throwing.
        if (identity.inventory == null || slot < 0 || slot >= identity.inventory.length) {
            return false;
        }
        final ItemStack stack = identity.inventory[slot];
        return stack != null && stack.is(item);
    }

    private static int curioLength(final ActorIdentity identity, final String key) {
        final ItemStack[] arr = identity.curios == null ? null : identity.curios.get(key);
        // A missing curio map or key counts as zero slots.
        return arr == null ? 0 : arr.length;
    }

    private static boolean curioStackIs(final ActorIdentity identity, final String key, final int index, final Item item) {
        final ItemStack[] arr = identity.curios == null ? null : identity.curios.get(key);
        // A missing key or an out-of-range index reads as a mismatch instead of throwing.
        if (arr == null || index < 0 || index >= arr.length) {
            return false;
        }
        final ItemStack stack = arr[index];
        return stack != null && stack.is(item);
    }

    private static boolean runtimeSmokeActorTracksValid(final EditorScene scene, final Actor actor) {
        // All four per-actor track indices must be assigned (non-negative) before the shared-track
        // checks run.
        if (actor == null || actor.tracks == null
                || actor.tracks.motionTrackIndex < 0
                || actor.tracks.actionTrackIndex < 0
                || actor.tracks.equipmentTrackIndex < 0
                || actor.tracks.poseTrackIndex < 0) {
            return false;
        }

        final Set<Integer> seen = new HashSet<>();
        // The four required indices were checked above, so a negative entry here is skipped. Every
        // other index must be in range, non-null and distinct, so two track roles may not share
        // one keyframe track.
        for (final int index : actor.tracks.orderedIndices()) {
            if (index < 0) {
                continue;
            }
            if (index >= scene.keyframeTracks.size() || !seen.add(index) || scene.keyframeTracks.get(index) == null) {
                return false;
            }
        }

        return true;
    }

    private void ensureOpenReplayActorPanelFixture() {
        // The flag is set only after authoring succeeds. A missing editor state, replay server or
        // camera leaves it unset, so a later call tries again.
        if (this.openReplayActorPanelFixtureAuthored) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final EditorState editorState = EditorStateManager.getCurrent();
        final ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null) {
            return;
        }

        if (authorRuntimeSmokeActorPanelFixture(minecraft, editorState, replayServer)) {
            this.openReplayActorPanelFixtureAuthored = true;
            editorState.markSaved();
        }
    }

    private void ensureOpenReplayActorPlacementBlockerFixture() {
        final EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            return;
        }

        ActorSceneAccess.mutate(editorState, scene -> {
            final Optional<Vector3d> sourcePosition = runtimeSmokeActorFirstMotionPosition(scene, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            if (sourcePosition.isEmpty()) {
                return;
            }

            // There is no authored flag, so every call rebuilds the blocker. Removing it first
            // keeps one blocker per scene. It stands 2 blocks along +X from the panel actor's
            // first motion position.
            scene.removeActor(OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID);
            final Vector3d blockedPosition = new Vector3d(sourcePosition.get()).add(2.0D, 0.0D, 0.0D);
            final Actor blocker = new Actor(OPEN_REPLAY_ACTOR_PLACEMENT_BLOCKER_SMOKE_ID, "Actor Placement Blocker Smoke", 0xF06A6A);
            blocker.spawnTick = 0;
            blocker.despawnTick = -1;
            blocker.entityTypeId = "minecraft:player";
            scene.actors().add(blocker);
            // The actor is added to the scene before its track is ensured. The keyframe is written
            // only after the motion track index has been assigned.
            blocker.tracks.ensureMotionTrack(scene);
            scene.setKeyframe(blocker.tracks.motionTrackIndex, 0, new ActorMotionKeyframe(blockedPosition, 0.0F, 0.0F, 0.0F, false, false, true));
        });
        // This runs even when the panel actor has no motion keyframe and nothing was changed.
        editorState.markSaved();
    }

    private void ensureOpenReplayActorMultiSelectFixture() {
        if (this.openReplayActorMultiSelectFixtureAuthored) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final EditorState editorState = EditorStateManager.getCurrent();
        final ReplayServer replayServer = FlashReplay.getReplayServer();
        if (editorState == null || replayServer == null) {
            return;
        }

        if (authorRuntimeSmokeActorMultiSelectFixture(minecraft, editorState, replayServer)) {
            this.openReplayActorMultiSelectFixtureAuthored = true;
            editorState.markSaved();
        }
    }

    /**
     * All six fixture actors must be present. One missing id fails the whole check.
     */
    private static boolean runtimeSmokeActorPanelMultiSelectFixturePresent(final EditorState editorState) {
        final List<Actor> actors = ActorSceneAccess.snapshotActors(editorState);
        return ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_GOLEM_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID) != null
            && ActorSceneAccess.find(actors, OPEN_REPLAY_ACTOR_MULTISELECT_HORSE_SMOKE_ID) != null;
    }

    private static boolean runtimeSmokeActorPanelFixturePresent(final EditorState editorState) {
        return ActorSceneAccess.find(ActorSceneAccess.snapshotActors(editorState), OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID) != null;
    }

    private void ensureOpenReplayActorPanelFixtureForOpenedWindow() {
        // Authoring waits until the replay has finished opening and the actors window is open.
        if (!this.openReplayFinished || !FlashReplay.getConfig().internal.openedWindows.contains("actors")) {
            return;
        }

        ensureOpenReplayActorPanelFixture();
    }

    private boolean authorRuntimeSmokeActorPanelFixture(final Minecraft minecraft, final EditorState editorState, final ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        // If there is no camera entity, the local player is used. With neither, nothing is
        // authored and false is returned.
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        // A negative replay tick is clamped to 0, so spawn and keyframes never land before tick 0.
        final int tick = Math.max(0, replayServer.getReplayTick());
        final boolean designReferenceFixture = isOpenReplayActorStudioDesignReferenceScenario();
        // The design reference scenario uses a fixed position and facing (135°), independent of
        // the camera, so its layout is the same on every run. Otherwise the actor stands 1.5
        // blocks along +X from the camera.
        final Vector3d position = designReferenceFixture
            ? new Vector3d(128.5D, 64.0D, -42.25D)
            : new Vector3d(camera.getX() + 1.5D, camera.getY(), camera.getZ());
        final ActorMotionKeyframe initialMotion = new ActorMotionKeyframe(
            position,
            designReferenceFixture ? 135.0F : camera.getYRot(),
            designReferenceFixture ? 0.0F : camera.getXRot(),
            designReferenceFixture ? 135.0F : camera.getYHeadRot(),
            false,
            false,
            true
        );

        final ActorIdentity identity = new ActorIdentity();
        // The slots follow the vanilla player inventory layout, which matches the items placed: 0
        // is the first hotbar slot, 36 to 39 are armour from feet to head, and 40 is the off hand.
        identity.inventory[0] = new ItemStack(Items.DIAMOND_SWORD);
        if (designReferenceFixture) {
            identity.inventory[36] = new ItemStack(Items.DIAMOND_BOOTS);
            identity.inventory[38] = new ItemStack(Items.GOLDEN_CHESTPLATE);
        } else {
            identity.inventory[39] = new ItemStack(Items.GOLDEN_HELMET);
            identity.inventory[40] = new ItemStack(Items.SHIELD);
        }
        identity.pehkuiScales.put("pehkui:base", 1.0F);
        identity.curios.put("curios:back", new ItemStack[] {new ItemStack(Items.ELYTRA)});

        final boolean playerPuppet = runtimeSmokeActorPanelUsesPlayerPuppet();
        final Actor actor = new Actor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID,
            playerPuppet ? "Player_07" : "Villager_07",
            designReferenceFixture ? 0xD7A84B : 0x4EA3FF);
        actor.spawnTick = tick;
        actor.despawnTick = -1;
        actor.entityTypeId = playerPuppet ? "minecraft:player" : "minecraft:villager";
        actor.identity = identity;

        ActorSceneAccess.mutate(editorState, scene -> {
            // Removing by id first means re-authoring replaces the panel actor instead of adding a
            // second one.
            scene.removeActor(OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
            scene.actors().add(actor);
            actor.tracks.ensureMotionTrack(scene);
            actor.tracks.ensureActionTrack(scene);
            actor.tracks.ensureEquipmentTrack(scene);
            actor.tracks.ensurePoseTrack(scene);
            scene.setKeyframe(actor.tracks.motionTrackIndex, tick, initialMotion);
            // The equipment keyframe at spawn takes the same identity object the actor holds.
            scene.setKeyframe(actor.tracks.equipmentTrackIndex, tick, new ActorEquipmentKeyframe(identity));
            if (designReferenceFixture) {
                scene.setKeyframe(actor.tracks.poseTrackIndex, tick, new ActorPoseKeyframe(runtimeSmokeActorStudioReferenceHeadPose()));
            }
        });

        // The new actor is selected so the panel shows it right away.
        ActorPanelState.selectActorForCurrentContext(editorState, OPEN_REPLAY_ACTOR_PANEL_UI_SMOKE_ID);
        return true;
    }

    private boolean authorRuntimeSmokeActorMultiSelectFixture(final Minecraft minecraft, final EditorState editorState, final ReplayServer replayServer) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) {
            camera = minecraft.player;
        }
        if (camera == null) {
            return false;
        }

        final int tick = Math.max(0, replayServer.getReplayTick());
        // The camera pose is read once, before the mutate callback, so all five actors share the
        // same snapshot.
        final double cameraX = camera.getX();
        final double cameraY = camera.getY();
        final double cameraZ = camera.getZ();
        final float yaw = camera.getYRot();
        final float pitch = camera.getXRot();
        final float headYaw = camera.getYHeadRot();

        final ActorIdentity villager12Identity = new ActorIdentity();
        villager12Identity.inventory[0] = new ItemStack(Items.BOW);
        villager12Identity.inventory[39] = new ItemStack(Items.IRON_HELMET);
        final ActorIdentity armorIdentity = new ActorIdentity();
        armorIdentity.inventory[38] = new ItemStack(Items.IRON_CHESTPLATE);

        ActorSceneAccess.mutate(editorState, scene -> {
            // X offsets from the camera are -4.2, -3.0, -1.5, +3.0 and +4.2. They do not collide
            // with the panel actor's +1.5.
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_SMOKE_ID,
                "Villager_12",
                0xD7A84B,
                "minecraft:villager",
                villager12Identity,
                new Vector3d(cameraX - 1.5D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_ARMOR_SMOKE_ID,
                "Armor_Stand_02",
                0x80B7FF,
                "minecraft:armor_stand",
                armorIdentity,
                new Vector3d(cameraX - 3.0D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_GOLEM_SMOKE_ID,
                "Iron_Golem_01",
                0x74CA8A,
                "minecraft:iron_golem",
                new ActorIdentity(),
                new Vector3d(cameraX + 3.0D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID,
                "Cat_03",
                0xA5AAB6,
                "minecraft:cat",
                new ActorIdentity(),
                new Vector3d(cameraX + 4.2D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
            // The helper returns nothing, so the cat is looked up again to hide it after it is
            // added.
            final Actor cat = ActorSceneAccess.find(scene.actors(), OPEN_REPLAY_ACTOR_MULTISELECT_CAT_SMOKE_ID);
            if (cat != null) {
                cat.visible = false;
            }
            addRuntimeSmokeDesignActor(scene,
                OPEN_REPLAY_ACTOR_MULTISELECT_HORSE_SMOKE_ID,
                "Horse_02",
                0xA5AAB6,
                "minecraft:horse",
                new ActorIdentity(),
                new Vector3d(cameraX - 4.2D, cameraY, cameraZ),
                yaw,
                pitch,
                headYaw,
                tick);
        });

        return true;
    }

    /**
     * Any actor with the same id is removed first. Only motion and equipment keyframes are
     * written, so the pose track starts empty.
     */
    private static void addRuntimeSmokeDesignActor(final EditorScene scene,
                                                   final UUID actorId,
                                                   final String name,
                                                   final int colour,
                                                   final String entityTypeId,
                                                   final ActorIdentity identity,
                                                   final Vector3d position,
                                                   final float yaw,
                                                   final float pitch,
                                                   final float headYaw,
                                                   final int tick) {
        scene.removeActor(actorId);
        final Actor actor = new Actor(actorId, name, colour);
        actor.spawnTick = tick;
        actor.despawnTick = -1;
        actor.entityTypeId = entityTypeId;
        actor.identity = identity;
        scene.actors().add(actor);
        actor.tracks.ensureMotionTrack(scene);
        actor.tracks.ensureActionTrack(scene);
        actor.tracks.ensureEquipmentTrack(scene);
        actor.tracks.ensurePoseTrack(scene);

        final ActorMotionKeyframe motion = new ActorMotionKeyframe(position, yaw, pitch, headYaw, false, false, true);
        scene.setKeyframe(actor.tracks.motionTrackIndex, tick, motion);
        scene.setKeyframe(actor.tracks.equipmentTrackIndex, tick, new ActorEquipmentKeyframe(identity));
    }

}
