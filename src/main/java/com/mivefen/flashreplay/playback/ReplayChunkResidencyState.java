package com.mivefen.flashreplay.playback;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * Packed chunk positions the replay keeps resident in a level.
 */
public final class ReplayChunkResidencyState {
    private final LongSet pinned = new LongOpenHashSet();

    public void pin(long chunkPos) {
        this.pinned.add(chunkPos);
    }

    public void unpin(long chunkPos) {
        this.pinned.remove(chunkPos);
    }

    public void clear() {
        this.pinned.clear();
    }

    /** A copy; later pins do not change it. */
    public LongSet snapshot() {
        return new LongOpenHashSet(this.pinned);
    }

    public int size() {
        return this.pinned.size();
    }
}
