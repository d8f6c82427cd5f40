package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the path through the camera keyframes of the current scene as world lines; the part
 * already played is drawn dimmer.
 */
final class CameraPath {
    private static final float LINE_WIDTH = 2.0f;
    private static final float PLAYED_ALPHA = 0.35f;
    private static final float AHEAD_ALPHA = 0.9f;

    private CameraPath() {
    }

    private record PathPoint(int tick, double x, double y, double z) {
    }

    static void renderCameraPath(PoseStack matrixStack, Camera camera, ReplayServer replayServer) {
        List<List<PathPoint>> paths = collectPaths();
        if (paths.isEmpty()) {
            return;
        }
        int currentTick = replayServer == null ? 0 : replayServer.getReplayTick();
        int colour = ReplayUIPalette.ACCENT;
        float r = (colour & 0xFF) / 255f;
        float g = ((colour >> 8) & 0xFF) / 255f;
        float b = ((colour >> 16) & 0xFF) / 255f;
        Vec3 eye = camera.position();
        PoseStack.Pose pose = matrixStack.last();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.LINES,
                DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH);
        for (List<PathPoint> path : paths) {
            for (int i = 1; i < path.size(); i++) {
                PathPoint from = path.get(i - 1);
                PathPoint to = path.get(i);
                float alpha = to.tick() <= currentTick ? PLAYED_ALPHA : AHEAD_ALPHA;
                // Relative to the camera so floats keep their precision far from the origin.
                float x0 = (float) (from.x() - eye.x);
                float y0 = (float) (from.y() - eye.y);
                float z0 = (float) (from.z() - eye.z);
                float x1 = (float) (to.x() - eye.x);
                float y1 = (float) (to.y() - eye.y);
                float z1 = (float) (to.z() - eye.z);
                Vector3f normal = ShapeLineGeometry.normal(x0, y0, z0, x1, y1, z1);
                buffer.addVertex(pose.pose(), x0, y0, z0)
                        .setColor(r, g, b, alpha)
                        .setNormal(pose, normal.x(), normal.y(), normal.z())
                        .setLineWidth(LINE_WIDTH);
                buffer.addVertex(pose.pose(), x1, y1, z1)
                        .setColor(r, g, b, alpha)
                        .setNormal(pose, normal.x(), normal.y(), normal.z())
                        .setLineWidth(LINE_WIDTH);
            }
        }
        MeshData mesh = buffer.build();
        if (mesh != null) {
            WorldRenderHook.drawReplayLines(mesh, new Matrix4f(RenderSystem.getModelViewMatrix()));
        }
    }

    /** One path per camera track with at least two keyframes, in tick order. */
    private static List<List<PathPoint>> collectPaths() {
        List<List<PathPoint>> paths = new ArrayList<>();
        EditorState state = EditorStateManager.getCurrent();
        if (state == null) {
            return paths;
        }
        long stamp = state.acquireRead();
        try {
            EditorScene scene = state.getCurrentScene(stamp);
            for (KeyframeTrack track : scene.keyframeTracks) {
                if (track == null || track.keyframeType != CameraKeyframeType.INSTANCE || track.keyframesByTick == null) {
                    continue;
                }
                List<PathPoint> path = new ArrayList<>();
                for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick.entrySet()) {
                    if (entry.getValue() instanceof CameraKeyframe cameraKeyframe) {
                        path.add(new PathPoint(entry.getKey(), cameraKeyframe.position.x,
                                cameraKeyframe.position.y, cameraKeyframe.position.z));
                    }
                }
                if (path.size() >= 2) {
                    paths.add(path);
                }
            }
        } finally {
            state.release(stamp);
        }
        return paths;
    }
}
