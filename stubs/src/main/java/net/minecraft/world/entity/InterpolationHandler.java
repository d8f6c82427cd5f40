// Stand-in for Minecraft's InterpolationHandler (host; not rebuilt): only the members FlashReplay calls.
// It holds the target an entity is moving towards; with no target pending, the entity's own position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;
    private Vec3 position;
    private float yRot;
    private float xRot;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }

    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() {
        return position != null ? position : entity.position();
    }

    public float yRot() {
        return position != null ? yRot : entity.getYRot();
    }

    public float xRot() {
        return position != null ? xRot : entity.getXRot();
    }

    public void cancel() {
        position = null;
    }
}
