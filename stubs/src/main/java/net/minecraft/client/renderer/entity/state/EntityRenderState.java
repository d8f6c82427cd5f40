// Stand-in for Minecraft's EntityRenderState (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EntityRenderState {
    @Nullable
    public Component nameTag;
}
