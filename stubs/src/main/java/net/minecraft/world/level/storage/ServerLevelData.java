// Stand-in for Minecraft's ServerLevelData (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();

    void setGameTime(long gameTime);

    void setDayTime(long dayTime);
}
