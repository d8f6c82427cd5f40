/*
 * Turns the chunk map of replay metadata into an immutable list of tick-range references, in the
 * map's iteration order. A chunk with a negative stored start is placed right after the end of the
 * previous chunk. For example, durations 100 and 50 with no stored starts give ranges 0–100 and
 * 100–150.
 */
package com.mivefen.flashreplay.capture.chunk;

import com.mivefen.flashreplay.record.ReplayChunkMetadata;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds chunk references from the metadata that already exists in the current
 * FlashReplay storage format.
 */
public final class CaptureChunkIndex {
    private CaptureChunkIndex() {
    }

    public static List<CaptureChunkRef> fromMetadata(ReplayMetadata metadata) {
        List<CaptureChunkRef> refs = new ArrayList<>();
        int cumulativeStart = 0;
        for (Map.Entry<String, ReplayChunkMetadata> entry : metadata.chunks.entrySet()) {
            ReplayChunkMetadata chunk = entry.getValue();
            // One chunk with zero or negative duration rejects the whole metadata, because every
            // range must advance.
            if (chunk.duration <= 0) {
                throw new IllegalArgumentException("Chunk has non-positive duration: " + entry.getKey());
            }
            int startTick = chunk.startTick >= 0 ? chunk.startTick : cumulativeStart;
            // Throws ArithmeticException instead of wrapping to a negative tick on int overflow.
            int endTick = Math.addExact(startTick, chunk.duration);
            refs.add(new CaptureChunkRef(
                    entry.getKey(),
                    startTick,
                    endTick,
                    Math.max(0L, chunk.byteSize),
                    true
            ));
            cumulativeStart = endTick;
        }
        return List.copyOf(refs);
    }
}
