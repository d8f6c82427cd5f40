// Stand-in for Minecraft's EntityModel (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<T extends EntityRenderState> extends Model {
    protected EntityModel(ModelPart root) {
        super(root);
    }

    public void setupAnim(T state) {
        this.resetPose();
    }
}
