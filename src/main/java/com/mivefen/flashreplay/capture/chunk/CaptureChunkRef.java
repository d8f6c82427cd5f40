/*
 * Immutable tick range and byte size of one stored chunk. The range is validated on construction,
 * so durationTicks is never negative.
 */
package com.mivefen.flashreplay.capture.chunk;

/**
 * Minimal metadata about one persisted FlashReplay chunk.
 */
public record CaptureChunkRef(
        String chunkName,
        int startTick,
        int endTick,
        long byteSize,
        boolean sealed
) {
    public CaptureChunkRef {
        if (chunkName == null || chunkName.isBlank()) {
            throw new IllegalArgumentException("chunkName is required");
        }
        // Equal start and end is allowed and gives a duration of 0.
        if (startTick < 0 || endTick < startTick) {
            throw new IllegalArgumentException("Invalid chunk tick range");
        }
        if (byteSize < 0) {
            throw new IllegalArgumentException("byteSize must be non-negative");
        }
    }

    public int durationTicks() {
        return endTick - startTick;
    }
}
