// Stand-in for Minecraft's EntityRenderState (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
