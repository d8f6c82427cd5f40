// Stand-in for Minecraft's AtlasManager (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.resources.model;

public class AtlasManager {
}
