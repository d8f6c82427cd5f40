// Stand-in for Minecraft's FogRenderer (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
    /** A vec4 colour and six floats, padded to std140's 16-byte rows. */
    public static final int FOG_UBO_SIZE = 48;
}
