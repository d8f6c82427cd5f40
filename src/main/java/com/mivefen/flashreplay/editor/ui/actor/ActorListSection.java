/*
 * Creates actors and sizes the actor list. spawnActorAtCamera builds a new actor from a shared
 * name buffer and colour and places it with a motion keyframe taken from the camera entity at the
 * current replay tick. poseEntity instead creates an actor already bound to an existing entity.
 * Both select the new actor through ActorPanelState, and listHeight shrinks the list when a
 * selected actor's details need room.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.type.ImString;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class ActorListSection {
    private static final float LIST_HEIGHT = 150.0f;
    private static final float COMPACT_SELECTED_LIST_HEIGHT = 64.0f;
    private static final float SELECTED_ACTOR_DETAILS_RESERVE = 118.0f;

    /**
     * The name buffer and the RGB floats, each in 0..1, are static, so they persist between calls
     * and are read whenever spawnActorAtCamera runs.
     */
    private static final ImString newActorName = ImGuiHelper.createResizableImString("Actor");
    private static final float[] newActorColour = {
        0.18f,
        0.53f,
        1.00f
    };

    private ActorListSection() {}

    /**
     * Without a selection the list is 150 high; with one it gets the available height minus 118,
     * clamped to 64..150, so 300 gives 150, 200 gives 82 and 150 gives 64.
     */
    static float listHeight(boolean hasSelectedActor, float availableHeight) {
        if (!hasSelectedActor) {
            return LIST_HEIGHT;
        }
        float heightAfterDetailsReserve = availableHeight - SELECTED_ACTOR_DETAILS_RESERVE;
        return Math.max(COMPACT_SELECTED_LIST_HEIGHT, Math.min(LIST_HEIGHT, heightAfterDetailsReserve));
    }

    private static void createActor(EditorState editorState, String name, int colour) {
        // The camera pose and tick are captured before the actor is added; with no camera entity
        // the actor is still created and selected but gets no initial keyframe.
        ActorMotionKeyframe initialMotion = cameraMotionKeyframe();
        int tick = ActorPanelState.currentTick();
        Actor actor = ActorCommandHistory.addActor(editorState, name, colour, null);

        if (actor != null && initialMotion != null) {
            ActorCommandHistory.setActorMotionKeyframe(editorState, actor.actorId, tick, initialMotion, "Place actor at camera");
        }

        if (actor != null) {
            ActorPanelState.selectActorForCurrentContext(editorState, actor.actorId);
        }
    }

    public static void spawnActorAtCamera(EditorState editorState) {
        if (editorState == null) {
            return;
        }

        String name = ImGuiHelper.getString(newActorName).trim();
        if (name.isEmpty()) {
            name = "Actor";
        }

        createActor(editorState, name, pack(newActorColour));
    }

    public static void poseEntity(EditorState editorState, Entity entity) {
        if (entity == null) {
            return;
        }
        final int networkId = entity.getId();
        // The configurer binds the new actor to the entity's network id and UUID with both
        // override ticks at -1, and selection happens only if addActor returns an actor.
        Actor actor = ActorCommandHistory.addActor(editorState, entity.getName().getString() + " (pose)", 0x55FF55, a -> {
            a.recordedEntityId = networkId;
            a.recordedEntityUuid = entity.getUUID();
            a.overrideStartTick = -1;
            a.overrideEndTick = -1;
        });
        if (actor == null) {
            return;
        }

        ActorPanelState.selectActorForCurrentContext(editorState, actor.actorId);
        ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.pose.pose_this_entity.ok", entity.getName().getString()));
    }

    @Nullable
    static ActorMotionKeyframe cameraMotionKeyframe() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) {
            return null;
        }
        return new ActorMotionKeyframe(
            new Vector3d(camera.getX(), camera.getY(), camera.getZ()),
            camera.getYRot(),
            camera.getXRot(),
            camera.getYHeadRot(),
            false,
            false,
            true);
    }

    /**
     * Packs 0..1 channels into 0xRRGGBB with no alpha byte; the default colour gives 46, 135 and
     * 255, which is 0x2E87FF.
     */
    private static int pack(float[] rgb) {
        int r = clamp(rgb[0]);
        int g = clamp(rgb[1]);
        int b = clamp(rgb[2]);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales to 0..255, rounds and clamps, so 1.2 gives 306 and then 255, and a negative channel
     * gives 0.
     */
    private static int clamp(float channel) {
        return Math.max(0, Math.min(255, Math.round(channel * 255.0f)));
    }
}
