// Stand-in for Minecraft's ChunkStatus (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.chunk.status;

/**
 * Only EMPTY, LIGHT and FULL exist here (indexes 0 to 2); the game has more.
 */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", null);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", EMPTY);
    public static final ChunkStatus FULL = new ChunkStatus("full", LIGHT);

    private final String name;
    private final int index;

    private ChunkStatus(String name, ChunkStatus parent) {
        this.name = name;
        this.index = parent == null ? 0 : parent.index + 1;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
