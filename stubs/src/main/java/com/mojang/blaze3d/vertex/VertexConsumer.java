// Stand-in for Minecraft's VertexConsumer (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f v = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
        return this.addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer addVertex(org.joml.Matrix4fc pose, float x, float y, float z) {
        org.joml.Vector3f v = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return this.addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return this.setColor(((int) (a * 255) & 0xFF) << 24 | ((int) (r * 255) & 0xFF) << 16
                | ((int) (g * 255) & 0xFF) << 8 | ((int) (b * 255) & 0xFF));
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // The result is never normalized here, unlike Minecraft, which normalizes it after a
        // non-uniform scale.
        org.joml.Vector3f n = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return this.setNormal(n.x(), n.y(), n.z());
    }

    default VertexConsumer setLineWidth(float width) {
        return this;
    }
}
