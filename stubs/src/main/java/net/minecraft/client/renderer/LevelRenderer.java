// Stand-in for Minecraft's LevelRenderer (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int updateRequests;

    public void needsUpdate() { this.updateRequests++; }
}
