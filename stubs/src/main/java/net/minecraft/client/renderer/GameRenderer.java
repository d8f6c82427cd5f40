// Stand-in for Minecraft's GameRenderer (host; not rebuilt): holds the main camera and the hand renderer; renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer;
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = minecraft.getEntityRenderDispatcher().getItemInHandRenderer();
    }

    public Camera getMainCamera() { return this.mainCamera; }

    /**
     * Draws nothing in this stub; Minecraft's render draws the level and GUI for the frame.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {}

    private void renderItemInHand(float partialTick, boolean sleeping) {
        if (!sleeping && this.minecraft.player != null) {
            this.itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), this.submitNodeStorage,
                    this.minecraft.player, LightTexture.FULL_BRIGHT);
        }
    }
}
