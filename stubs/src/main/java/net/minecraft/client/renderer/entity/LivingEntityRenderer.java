// Stand-in for Minecraft's LivingEntityRenderer (host; not rebuilt): holds its model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected M model;

    /**
     * Model only; Minecraft also passes a context and shadow radius.
     */
    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() { return this.model; }
}
