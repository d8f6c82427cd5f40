// Stand-in for Minecraft's PlayerDataStorage (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

public class PlayerDataStorage {
}
