// Stand-in for Minecraft's Attribute (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
