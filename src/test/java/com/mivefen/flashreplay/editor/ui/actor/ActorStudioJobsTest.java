/*
 * Covers five actor editing jobs against EditorState. Copies placed in a grid survive a JSON round
 * trip through EditorStateCodec. A performance clip is baked from one actor's keyframes and
 * applied to another actor at a new tick. Undoing a multi-actor delete restores the original
 * order. A compact pose row edits a keyed body part, and ActorDirector drives a possessed puppet's
 * jump. Tests that work on a scene directly take a read or write stamp and release it in finally.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.placement.ActorPlacementConfig;
import com.mivefen.flashreplay.actor.playback.ActorDirector;
import com.mivefen.flashreplay.actor.playback.PossessionController;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateCodec;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActorStudioJobsTest {
    @Test
    void actorsPlacedInAGridSurviveSaveAndLoad() {
        EditorState state = new EditorState();
        Actor guard = ActorCommandHistory.addActor(state, "Guard", 0x3366FF, null);
        // The guard's keyframe at tick 0 places it at (10, 64, 10), and the expected grid
        // positions are measured from there.
        ActorCommandHistory.setActorMotionKeyframe(state, guard.actorId, 0,
                new ActorMotionKeyframe(new Vector3d(10, 64, 10), 0, 0, 0, false, false, true), "Place guard");

        // Four copies in two columns, two blocks apart, in rows in front of the guard.
        List<UUID> placed = ActorCommandHistory.placeActors(state, List.of(guard.actorId), ActorPlacementConfig.grid(4, 2.0, 2));

        // Serializing to JSON and parsing it back checks that the copies and their keyframes
        // persist, not only the live state.
        EditorState reloaded = EditorStateCodec.fromJson(EditorStateCodec.toJson(state));
        long stamp = reloaded.acquireRead();
        try {
            EditorScene scene = reloaded.getCurrentScene(stamp);
            // The guard plus four copies.
            assertEquals(5, scene.actors().size());
            // Worked positions: the columns step x by 2, from 10 to 12. The rows step z by 2,
            // starting one spacing ahead of the guard, which gives z 12 then z 14. The copies fill
            // the grid row by row.
            List<Vector3d> expected = List.of(new Vector3d(10, 64, 12), new Vector3d(12, 64, 12),
                    new Vector3d(10, 64, 14), new Vector3d(12, 64, 14));
            for (int i = 0; i < placed.size(); i++) {
                Actor copy = ActorSceneAccess.find(scene.actors(), placed.get(i));
                assertEquals("Guard copy", copy.displayName);
                // Each copy's position is read from the keyframe at tick 0 on that copy's own
                // motion track.
                assertEquals(expected.get(i), ((ActorMotionKeyframe) copy.tracks.getMotionTrack(scene).keyframesByTick.get(0)).position);
            }
        } finally {
            reloaded.release(stamp);
        }
    }

    @Test
    void performanceClipPlaysBackOntoAnotherActorsTrack() {
        EditorState state = new EditorState();
        Actor dancer = ActorCommandHistory.addActor(state, "Dancer", 0xFF66AA, null);
        Actor understudy = ActorCommandHistory.addActor(state, "Understudy", 0x66FFAA, null);
        ActorCommandHistory.setActorMotionKeyframe(state, dancer.actorId, 100,
                new ActorMotionKeyframe(new Vector3d(0, 64, 0), 0, 0, 0, false, false, true), "Step");
        ActorCommandHistory.setActorMotionKeyframe(state, dancer.actorId, 160,
                new ActorMotionKeyframe(new Vector3d(4, 64, 0), 90, 0, 90, false, false, true), "Step");

        long stamp = state.acquireWrite();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            // Bakes ticks 100 to 160 of the dancer's motion into a clip with the id "walk"; the
            // returned Optional must be present.
            assertTrue(PerformanceClipService.bakeFromActorInScene(scene, dancer.actorId, "walk", "Walk", 100, 160).isPresent());
            // Applying the clip at 200 moves its first keyframe to 200, and the 60-tick gap puts
            // the second at 260.
            assertTrue(PerformanceClipService.applyToActorInScene(scene, understudy.actorId, 200, "walk"));

            KeyframeTrack motion = ActorSceneAccess.find(scene.actors(), understudy.actorId).tracks.getMotionTrack(scene);
            // The understudy's track holds exactly the two shifted ticks.
            assertEquals(List.of(200, 260), List.copyOf(motion.keyframesByTick.keySet()));
            ActorMotionKeyframe last = (ActorMotionKeyframe) motion.keyframesByTick.get(260);
            // The last keyframe keeps the dancer's position and yaw; only its tick moved.
            assertEquals(new Vector3d(4, 64, 0), last.position);
            assertEquals(90.0F, last.yaw);
        } finally {
            state.release(stamp);
        }
    }

    @Test
    void undoingADeleteOfSeveralActorsPutsThemBackInOrder() {
        EditorState state = new EditorState();
        Actor a = ActorCommandHistory.addActor(state, "A", 0xFF0000, null);
        ActorCommandHistory.addActor(state, "B", 0x00FF00, null);
        Actor c = ActorCommandHistory.addActor(state, "C", 0x0000FF, null);
        ActorCommandHistory.addActor(state, "D", 0xFFFFFF, null);

        long stamp = state.acquireWrite();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            // C and A are deleted in reverse scene order, so after the undo each must be back at
            // its old index rather than appended to the end.
            ActorCommandHistory.deleteActorsInScene(scene, List.of(c.actorId, a.actorId));
            // undo passes a message to the callback, which this test ignores.
            scene.undo(message -> {});
            assertEquals(List.of("A", "B", "C", "D"), scene.actors().stream().map(actor -> actor.displayName).toList());
        } finally {
            state.release(stamp);
        }
    }

    @Test
    void editingTheHandRowReachesAKeyedLeftHand() {
        // Only left_hand has a pose, and the compact row list holds the single row "hand".
        ActorPoseEditor.loadForCompactAuthoring(Map.of("left_hand", new BodyPartPose(0.5f, 0f, 0f, 0f, 0f, 0f, true)),
                Map.of(), List.of("hand"));
        // Writing index 0 of the array returned for "hand" sets the row's first rotation in
        // degrees, and the snapshot below shows that the edit reached left_hand.
        ActorPoseEditor.rotationDegrees("hand")[0] = 90f;

        // The snapshot holds radians, so 90 degrees comes back as about 1.5708, compared within
        // 1e-5.
        assertEquals((float) Math.toRadians(90), ActorPoseEditor.snapshot().get("left_hand").rotX(), 1e-5f);
    }

    @Test
    void possessedActorKeepsRisingAfterAJumpWhileAnotherActorPlays() {
        EditorState state = new EditorState();
        Actor driven = ActorCommandHistory.addActor(state, "Driven", 0x3366FF, null);
        ActorCommandHistory.addActor(state, "Extra", 0xFF66AA, null);
        ServerPlayer puppet = new ServerPlayer(null, null, new GameProfile(driven.actorId, "Driven"), null);
        Entity other = new LivingEntity(EntityType.ARMOR_STAND, null);
        ActorDirector director = new ActorDirector();
        // Possession lives on a singleton, so exit runs in finally so that no later test starts
        // with an actor still possessed.
        PossessionController.INSTANCE.enter(driven.actorId);
        try {
            // Only one flag of the desired motion is true; with the puppet on the ground, it
            // produces the jump checked below.
            PossessionController.INSTANCE.setDesired(new PossessionController.DesiredMotion(0, 0, true, false, false, 0, 0, 0, false, false));
            puppet.setOnGround(true);
            // The lookup returns the puppet for the driven actor's id and the armor stand for any
            // other actor, so the extra actor plays during the same tick.
            director.applyTick(state, 0, recorded -> null, id -> id.equals(driven.actorId) ? puppet : other);
            // A jump from the ground sets the vertical speed to 0.42.
            assertEquals(0.42, puppet.getDeltaMovement().y, 1e-9);
            // Airborne on the next tick: the jump's upward speed loses gravity and drag, not all of it.
            puppet.setOnGround(false);
            director.applyTick(state, 1, recorded -> null, id -> id.equals(driven.actorId) ? puppet : other);
            // Worked value: 0.42 minus 0.08 gravity is 0.34, and 0.34 times the 0.98 drag is
            // 0.3332.
            assertEquals((0.42 - 0.08) * 0.98, puppet.getDeltaMovement().y, 1e-9);
        } finally {
            PossessionController.INSTANCE.exit();
        }
    }
}
