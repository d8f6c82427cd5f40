// Stand-in for Minecraft's SubmitNodeStorage (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer;

public class SubmitNodeStorage implements SubmitNodeCollector {
    public void endFrame() {}
}
