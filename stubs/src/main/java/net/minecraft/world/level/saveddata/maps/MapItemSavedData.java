// Stand-in for Minecraft's MapItemSavedData (host; not rebuilt): only the members FlashReplay calls. Keeps
// the 128x128 colour grid and the client-side decorations.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Stores the colour grid and decorations; setColor here only writes the pixel, while Minecraft's
 * setColor also marks it dirty so the change is sent on.
 */
public class MapItemSavedData {
    private static final int MAP_SIZE = 128;

    public final byte scale;
    public final boolean locked;
    public final ResourceKey<Level> dimension;
    public byte[] colors = new byte[MAP_SIZE * MAP_SIZE];
    private final Map<String, MapDecoration> decorations = new LinkedHashMap<>();

    private MapItemSavedData(byte scale, boolean locked, ResourceKey<Level> dimension) {
        this.scale = scale;
        this.locked = locked;
        this.dimension = dimension;
    }

    public static MapItemSavedData createForClient(byte scale, boolean locked, ResourceKey<Level> dimension) {
        return new MapItemSavedData(scale, locked, dimension);
    }

    public Iterable<MapDecoration> getDecorations() {
        return decorations.values();
    }

    public void addClientSideDecorations(List<MapDecoration> newDecorations) {
        decorations.clear();
        for (int i = 0; i < newDecorations.size(); i++) {
            decorations.put("icon-" + i, newDecorations.get(i));
        }
    }

    public void setColor(int x, int z, byte color) {
        colors[x + z * MAP_SIZE] = color;
    }

    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
        public void applyToMap(MapItemSavedData data) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    data.setColor(startX + x, startY + y, mapColors[x + y * width]);
                }
            }
        }
    }
}
