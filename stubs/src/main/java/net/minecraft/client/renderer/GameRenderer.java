// Stand-in for Minecraft's GameRenderer (host; not rebuilt): holds the main camera; renders nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return this.mainCamera; }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {}
}
