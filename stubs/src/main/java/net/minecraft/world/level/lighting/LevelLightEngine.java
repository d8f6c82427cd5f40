// Stand-in for Minecraft's LevelLightEngine (host; not rebuilt): only the members FlashReplay calls. It
// keeps the queued section layers; no light propagation.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final LevelHeightAccessor levelHeightAccessor;
    private final Map<LightLayer, Map<Long, DataLayer>> sections = new HashMap<>();
    private final Set<Long> retained = new HashSet<>();

    public LevelLightEngine(LevelHeightAccessor levelHeightAccessor) {
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public int getLightSectionCount() {
        return levelHeightAccessor.getHeight() / 16 + 2;
    }

    public int getMinLightSection() {
        return (levelHeightAccessor.getMinY() >> 4) - 1;
    }

    public void retainData(ChunkPos pos, boolean retain) {
        if (retain) {
            retained.add(pos.toLong());
        } else {
            retained.remove(pos.toLong());
        }
    }

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        Map<Long, DataLayer> layerSections = sections.computeIfAbsent(layer, unused -> new HashMap<>());
        if (data == null) {
            layerSections.remove(pos.asLong());
        } else {
            layerSections.put(pos.asLong(), data);
        }
    }

    public DataLayer getDataLayerData(LightLayer layer, SectionPos pos) {
        return sections.getOrDefault(layer, Map.of()).get(pos.asLong());
    }
}
