// Stand-in for Minecraft's ChunkSource (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    public abstract LevelChunk getChunkNow(int x, int z);

    public abstract LevelLightEngine getLightEngine();
}
