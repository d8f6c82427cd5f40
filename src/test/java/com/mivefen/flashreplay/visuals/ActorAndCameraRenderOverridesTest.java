/*
 * Builds editor state in memory, applies it once at tick 0, and checks what the static
 * render-override helpers then return for a puppet entity and for the view quaternion. The first
 * test routes actor edits and a motion keyframe through ActorDirector.applyTick onto an entity
 * that carries the actor's UUID. The second puts a camera keyframe on a scene track and applies it
 * through a MinecraftKeyframeHandler. The override helpers and EditorStateManager are reached
 * through static calls and keep state between calls, which the after-each hook resets.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.playback.ActorDirector;
import com.mivefen.flashreplay.editor.ui.actor.ActorCommandHistory;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the render hooks read: an actor's editor modifiers for its puppet, and the camera's roll.
 */
class ActorAndCameraRenderOverridesTest {
    /**
     * Temporary folder that the roll test hands to FMLPaths as the game directory.
     */
    @TempDir
    Path gameDir;

    @AfterEach
    void closeEditor() {
        // Glint suppression and editor states are reached statically and outlive a test, so both
        // are reset to keep one test's actor or scene from leaking into the next.
        ActorGlintSuppress.clear();
        EditorStateManager.reset();
    }

    @Test
    void actorModifiersSetInTheEditorComeOutForItsPuppet() {
        EditorState state = EditorStateManager.get(UUID.randomUUID());
        Actor actor = ActorCommandHistory.addActor(state, "Ghost", 0x3366FF, null);
        ActorCommandHistory.editActor(state, actor.actorId, edited -> {
            edited.opacity = 0.4F;
            edited.bodyTint = 0xFFFF8000;
            edited.nametagColor = 0xFF00FF00;
            edited.suppressGlint = true;
        }, "Edit actor modifiers");
        ActorMotionKeyframe lean = new ActorMotionKeyframe(new Vector3d(0, 64, 0), 0, 0, 0, false, false, true);
        lean.bodyPitch = 90.0F;
        // The keyframe sits at tick 0, the tick applyTick runs below, so its body pitch is the one
        // applied.
        ActorCommandHistory.setActorMotionKeyframe(state, actor.actorId, 0, lean, "Lean");
        LivingEntity puppet = new LivingEntity(EntityType.ARMOR_STAND, null);
        // The director finds puppets by actor id, so the entity needs the actor's UUID for the
        // lookup below to return it.
        puppet.setUUID(actor.actorId);

        // No recorded entity resolves (null), and only this actor's id maps to the puppet.
        new ActorDirector().applyTick(state, 0, recorded -> null, id -> id.equals(actor.actorId) ? puppet : null);

        assertEquals(0.4F, ActorOpacityOverride.resolve(puppet));
        // The renderer's own model tint is white.
        assertEquals(0xFFFF8000, ActorBodyTintOverride.applyTo(-1, ActorBodyTintOverride.resolve(puppet)));
        assertEquals(0xFF00FF00, ActorNametagColorOverride.resolve(puppet));
        // True because the edit above set suppressGlint.
        assertTrue(ActorGlintSuppress.begin(puppet));
        // Body pitch 90 tips the body's up axis forward.
        Vector3f up = ActorBodyRotationOverride.resolve(puppet).transform(new Vector3f(0, 1, 0));
        // Worked: rotating (0, 1, 0) by a 90 degree pitch gives (0, 0, 1), so y drops to 0 and z
        // becomes 1 within float tolerance.
        assertEquals(0.0F, up.y, 1e-6F);
        assertEquals(1.0F, up.z, 1e-6F);
    }

    @Test
    void rollKeyframeTurnsTheViewQuaternion() {
        // The keyframes' real-time mapping reads the config under the game folder.
        FMLPaths.loadAbsolutePaths(gameDir);
        EditorState state = EditorStateManager.get(UUID.randomUUID());
        KeyframeTrack camera = new KeyframeTrack(CameraKeyframeType.INSTANCE);
        // A single keyframe at tick 0 whose final argument, 90, is what turns the view checked
        // below.
        camera.keyframesByTick.put(0, new CameraKeyframe(new Vector3d(0, 64, 0), 0, 0, 90));
        state.getCurrentScene(0).keyframeTracks.add(camera);

        state.applyKeyframes(new MinecraftKeyframeHandler(Minecraft.getInstance()), 0);

        // Worked: a 90 degree roll carries the view's right axis (1, 0, 0) onto (0, 1, 0).
        Vector3f right = CameraRotation.modifyViewQuaternion(new Quaternionf()).transform(new Vector3f(1, 0, 0));
        assertEquals(0.0F, right.x, 1e-6F);
        assertEquals(1.0F, right.y, 1e-6F);
    }
}
