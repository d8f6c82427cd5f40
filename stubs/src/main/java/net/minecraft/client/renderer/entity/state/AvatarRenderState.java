// Stand-in for Minecraft's AvatarRenderState (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class AvatarRenderState extends HumanoidRenderState {
    public boolean showCape;
    @Nullable
    public Component scoreText;
}
