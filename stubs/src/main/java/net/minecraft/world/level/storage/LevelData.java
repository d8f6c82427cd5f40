// Stand-in for Minecraft's LevelData (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    boolean isRaining();

    void setRaining(boolean raining);

    long getGameTime();

    long getDayTime();

    RespawnData getRespawnData();

    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos.immutable(), yaw, pitch);
        }
    }
}
