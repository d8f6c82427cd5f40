// Stand-in for Minecraft's HumanoidArm (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
