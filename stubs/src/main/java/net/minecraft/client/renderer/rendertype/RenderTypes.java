// Stand-in for Minecraft's RenderTypes (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;

public final class RenderTypes {
    private static final RenderType LINES = RenderType.create("lines", RenderSetup.builder(RenderPipelines.LINES).createRenderSetup());

    private RenderTypes() {}

    public static RenderType lines() { return LINES; }
}
