// Stand-in for Minecraft's ValueInput (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

public interface ValueInput {
}
