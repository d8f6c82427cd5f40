// Stand-in for Bobby's FakeChunkManager (other mod's API): the cached chunks Bobby shows beyond the server's view.
package de.johni0702.minecraft.bobby;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.chunk.LevelChunk;

public class FakeChunkManager {
    private final List<LevelChunk> fakeChunks = new ArrayList<>();

    public Collection<LevelChunk> getFakeChunks() {
        return fakeChunks;
    }
}
