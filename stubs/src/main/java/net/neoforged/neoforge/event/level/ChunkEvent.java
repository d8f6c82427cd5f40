// Stand-in for NeoForge's ChunkEvent (host; not rebuilt): events about a chunk of a level.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** A chunk was loaded (newChunk: it was just generated, not read back). */
    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk);
        }
    }
}
