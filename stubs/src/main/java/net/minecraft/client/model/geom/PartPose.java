// Stand-in for Minecraft's PartPose (host; not rebuilt): a part's offset, rotation and scale.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0f, 0f, 0f, 0f, 0f, 0f);

    public static PartPose offset(float x, float y, float z) {
        return offsetAndRotation(x, y, z, 0f, 0f, 0f);
    }

    public static PartPose rotation(float xRot, float yRot, float zRot) {
        return offsetAndRotation(0f, 0f, 0f, xRot, yRot, zRot);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1f, 1f, 1f);
    }
}
