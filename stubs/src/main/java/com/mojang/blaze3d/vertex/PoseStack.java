// Stand-in for Minecraft's PoseStack (host; not rebuilt): a stack of pose/normal matrices (JOML), only the members FlashReplay calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose last = this.poses.peek();
        this.poses.push(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void popPose() {
        if (this.poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        this.poses.pop();
    }

    public Pose last() { return this.poses.peek(); }

    public void translate(double x, double y, double z) {
        this.last().pose.translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        this.last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = this.last();
        pose.pose.scale(x, y, z);
        // Uniform negative scales leave the normals unchanged here; Minecraft flips their signs.
        if (x != 0 && y != 0 && z != 0 && !(x == y && y == z)) {
            pose.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    public void mulPose(Quaternionfc rotation) {
        Pose pose = this.last();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        // The normals stay unchanged here; Minecraft updates them from the matrix.
        this.last().pose.mul(matrix);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return this.pose; }
        public Matrix3f normal() { return this.normal; }
    }
}
