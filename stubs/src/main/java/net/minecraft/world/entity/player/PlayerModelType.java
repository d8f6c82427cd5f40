// Stand-in for Minecraft's PlayerModelType (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
