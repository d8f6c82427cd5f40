// Stand-in for Minecraft's LevelLightEngine (host; not rebuilt): only the members FlashReplay calls. It
// knows the level's light-section range; it neither stores nor propagates light.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final LevelHeightAccessor levelHeightAccessor;

    public LevelLightEngine(LevelHeightAccessor levelHeightAccessor) {
        this.levelHeightAccessor = levelHeightAccessor;
    }

    /** One section above and one below the level's block sections. */
    public int getLightSectionCount() {
        return levelHeightAccessor.getHeight() / 16 + 2;
    }

    public int getMinLightSection() {
        return (levelHeightAccessor.getMinY() >> 4) - 1;
    }

    public void retainData(ChunkPos pos, boolean retain) {
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
    }
}
