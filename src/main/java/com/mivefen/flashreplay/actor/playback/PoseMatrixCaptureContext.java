package com.mivefen.flashreplay.actor.playback;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Per-render-frame capture of each {@link ModelPart}'s transform matrices,
 * so the held-item layer can read the arm/hand parts' actual rendered pose.
 *
 * <p>Active only between {@link #begin()} and {@link #end()}; outside that
 * window captures are ignored. Pure storage — the held-item anchor math lives in
 * {@link com.mivefen.flashreplay.actor.playback.HeldItemHandFollow}.
 */
public final class PoseMatrixCaptureContext {

    private static boolean active;

    /**
     * Keyed by instance identity, so lookups must pass the same ModelPart object that was
     * captured.
     */
    private static final Map<ModelPart, Matrix4f> POSE = new IdentityHashMap<>();
    private static final Map<ModelPart, Matrix3f> NORMAL = new IdentityHashMap<>();

    private PoseMatrixCaptureContext() {
    }

    public static void begin() {
        active = true;
        // Clearing on begin drops last frame's matrices. A part not rendered this frame reads null
        // instead of a stale pose.
        POSE.clear();
        NORMAL.clear();
    }

    public static void end() {
        active = false;
        // Clearing on end as well means poseOf returns null outside the window.
        POSE.clear();
        NORMAL.clear();
    }

    public static boolean isActive() {
        return active;
    }

    /** Snapshot {@code part}'s current transform (copied — the pose stack mutates
     *  in place). No-op outside an active window or for a null part/pose. */
    public static void capture(ModelPart part, PoseStack.Pose pose) {
        if (!active || part == null || pose == null) {
            return;
        }
        POSE.put(part, new Matrix4f(pose.pose()));
        NORMAL.put(part, new Matrix3f(pose.normal()));
    }

    /** The {@code part}'s captured pose matrix, or {@code null} if none was
     *  captured. */
    public static Matrix4f poseOf(ModelPart part) {
        return part == null ? null : POSE.get(part);
    }

    /** The {@code part}'s captured normal matrix, or null. */
    public static Matrix3f normalOf(ModelPart part) {
        return part == null ? null : NORMAL.get(part);
    }
}
