// Stand-in for Minecraft's MoverType (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
