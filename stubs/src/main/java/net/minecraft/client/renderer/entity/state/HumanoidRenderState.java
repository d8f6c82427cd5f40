// Stand-in for Minecraft's HumanoidRenderState (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
}
