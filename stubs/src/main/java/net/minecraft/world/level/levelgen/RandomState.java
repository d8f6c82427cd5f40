// Stand-in for Minecraft's RandomState (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
