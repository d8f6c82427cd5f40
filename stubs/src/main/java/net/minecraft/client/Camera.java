// Stand-in for Minecraft's Camera (host; not rebuilt): position and rotation, with the forward vector derived from them.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0f, 0f, -1f);
    private Entity entity;

    public Vec3 position() { return this.position; }
    public float xRot() { return this.xRot; }
    public float yRot() { return this.yRot; }
    public Quaternionf rotation() { return this.rotation; }
    public Vector3f forwardVector() { return this.forwards; }
    public Entity entity() { return this.entity; }

    /** No fluids are modelled here, so the camera is always in open air. */
    public FogType getFluidInCamera() { return FogType.ATMOSPHERIC; }

    public void setPosition(Vec3 position) { this.position = position; }

    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180f), -xRot * ((float) Math.PI / 180f), 0f);
        this.forwards.set(0f, 0f, -1f).rotate(this.rotation);
    }

    public void setEntity(Entity entity) { this.entity = entity; }
}
