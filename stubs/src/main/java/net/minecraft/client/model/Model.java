// Stand-in for Minecraft's Model (host; not rebuilt): the root part.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Unlike the game's Model, this keeps no render type and cannot draw itself.
 */
public abstract class Model {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() { return this.root; }

    public void resetPose() {
        resetAll(this.root);
    }

    private static void resetAll(ModelPart part) {
        part.resetPose();
        part.children().values().forEach(Model::resetAll);
    }
}
