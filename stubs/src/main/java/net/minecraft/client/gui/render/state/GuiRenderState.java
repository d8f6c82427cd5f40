// Stand-in for Minecraft's GuiRenderState (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.gui.render.state;

public class GuiRenderState {
}
