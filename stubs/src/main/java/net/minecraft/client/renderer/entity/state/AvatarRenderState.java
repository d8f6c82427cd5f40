// Stand-in for Minecraft's AvatarRenderState (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
}
