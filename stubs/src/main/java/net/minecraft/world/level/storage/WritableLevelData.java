// Stand-in for Minecraft's WritableLevelData (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
    void setRespawnData(RespawnData respawnData);
}
