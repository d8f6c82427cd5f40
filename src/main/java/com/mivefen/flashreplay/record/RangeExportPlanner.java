/*
 * Plans the export of a tick range from an existing replay as a new replay built from whole source
 * chunks. plan places the source chunks on a tick timeline, finds the chunks that overlap the
 * requested half-open range, and moves the start back to a chunk that playback can begin from. It
 * then builds fresh metadata with chunks renumbered from zero and markers shifted to the new
 * origin. The result pairs that metadata with a list of chunk copies that give source and output
 * names and ticks; no chunk data is read or written here.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplayGson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class RangeExportPlanner {

    private RangeExportPlanner() {
    }

    /**
     * Throws IllegalArgumentException for null metadata, a negative or empty range, no chunks, no
     * overlap, or no startable chunk at or before the first overlapping one. Example: with
     * 100-tick chunks at 0, 100 and 200, a request of [150, 250) overlaps chunks 1 and 2; if chunk
     * 1 cannot start, the start falls back to chunk 0, giving [0, 300).
     */
    public static RangeExportPlan plan(ReplayMetadata source, int requestedStartTick, int requestedEndTick) {
        if (source == null) {
            throw new IllegalArgumentException("Source metadata is missing");
        }
        if (requestedStartTick < 0 || requestedEndTick <= requestedStartTick) {
            throw new IllegalArgumentException("Requested range must be half-open and non-empty");
        }

        List<ChunkInterval> intervals = intervals(source);
        if (intervals.isEmpty()) {
            throw new IllegalArgumentException("Source metadata has no chunks");
        }

        int first = firstOverlapping(intervals, requestedStartTick, requestedEndTick);
        int last = lastOverlapping(intervals, requestedStartTick, requestedEndTick);
        if (first < 0 || last < first) {
            throw new IllegalArgumentException("Requested range does not overlap replay chunks");
        }
        // Walk back to the nearest chunk that playback can start from.
        while (first > 0 && !canStartAt(intervals.get(first))) {
            first--;
        }
        if (!canStartAt(intervals.get(first))) {
            throw new IllegalArgumentException("Requested range cannot start because no earlier snapshot boundary exists");
        }

        // The actual range covers whole chunks, so it can be wider than the request on both sides.
        int actualStartTick = intervals.get(first).startTick();
        int actualEndTick = intervals.get(last).endTick();

        ReplayMetadata output = copyMetadataShell(source);
        output.formatVersion = 1;
        output.minReaderFormatVersion = 0;
        // The copied shell still holds the source's chunks and markers; they are cleared here and
        // rebuilt below for the selected range only.
        output.chunks.clear();
        output.replayMarkers.clear();

        List<ChunkCopy> chunkCopies = new ArrayList<>();
        int outputStart = 0;
        // Output start ticks are a running sum of the copied durations, so gaps between source
        // chunks close up; for example, durations 100 and 50 give output starts 0 and 100 and
        // totalTicks 150.
        for (int index = first; index <= last; index++) {
            ChunkInterval interval = intervals.get(index);
            String outputName = ReplayChunkNames.chunkName(index - first);
            ReplayChunkMetadata chunkMeta = copyChunkMeta(interval.meta());
            chunkMeta.startTick = outputStart;
            // Only the first output chunk gets forcePlaySnapshot, which canStartAt also treats as
            // startable.
            if (index == first) {
                chunkMeta.forcePlaySnapshot = true;
            }
            output.chunks.put(outputName, chunkMeta);
            chunkCopies.add(new ChunkCopy(
                    interval.chunkName(), outputName,
                    interval.startTick(), interval.endTick(),
                    outputStart));
            outputStart += chunkMeta.duration;
        }
        output.totalTicks = outputStart;

        // Markers whose tick falls in [actualStart, actualEnd) are rekeyed relative to
        // actualStart; for example, a marker at 250 with actualStart 100 is stored at 150.
        for (Map.Entry<Integer, ReplayMarker> marker : source.replayMarkers.entrySet()) {
            int tick = marker.getKey();
            if (tick >= actualStartTick && tick < actualEndTick) {
                output.replayMarkers.put(tick - actualStartTick, copyMarkerForRange(marker.getValue(), actualStartTick, actualEndTick));
            }
        }
        output.rangeExport = rangeExportMetadata(requestedStartTick, requestedEndTick, actualStartTick, actualEndTick);
        output.refreshDerivedTrustManifest(System.currentTimeMillis());

        return new RangeExportPlan(
                requestedStartTick,
                requestedEndTick,
                actualStartTick,
                actualEndTick,
                List.copyOf(chunkCopies),
                output);
    }

    /**
     * Builds the intervals in the map's iteration order. A chunk with a negative startTick is
     * placed right after the previous chunk; otherwise its own start is used. Non-positive
     * durations are rejected, and Math.addExact throws ArithmeticException if start plus duration
     * overflows.
     */
    private static List<ChunkInterval> intervals(ReplayMetadata source) {
        List<ChunkInterval> intervals = new ArrayList<>();
        int cumulativeStart = 0;
        for (var entry : source.chunks.entrySet()) {
            ReplayChunkMetadata meta = entry.getValue();
            if (meta.duration <= 0) {
                throw new IllegalArgumentException("Chunk has non-positive duration: " + entry.getKey());
            }
            int startTick = meta.startTick >= 0 ? meta.startTick : cumulativeStart;
            int endTick = Math.addExact(startTick, meta.duration);
            intervals.add(new ChunkInterval(entry.getKey(), meta, startTick, endTick));
            cumulativeStart = endTick;
        }
        return intervals;
    }

    /**
     * Overlap with a half-open range means the chunk ends after startTick and starts before
     * endTick, so a chunk at [0, 100) does not overlap [100, 200).
     */
    private static int firstOverlapping(List<ChunkInterval> intervals, int startTick, int endTick) {
        for (int i = 0; i < intervals.size(); i++) {
            ChunkInterval interval = intervals.get(i);
            if (interval.endTick() > startTick && interval.startTick() < endTick) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the end so that the first match is the last overlapping chunk.
     */
    private static int lastOverlapping(List<ChunkInterval> intervals, int startTick, int endTick) {
        for (int i = intervals.size() - 1; i >= 0; i--) {
            ChunkInterval interval = intervals.get(i);
            if (interval.endTick() > startTick && interval.startTick() < endTick) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only an explicit hasSnapshot of false makes a chunk unstartable, and even then
     * forcePlaySnapshot overrides it.
     */
    private static boolean canStartAt(ChunkInterval interval) {
        return interval.meta().forcePlaySnapshot
                || interval.meta().hasSnapshot == null
                || Boolean.TRUE.equals(interval.meta().hasSnapshot);
    }

    /**
     * Copies through a JSON round trip and assigns a new random identifier so the export does not
     * share the source's identifier.
     */
    private static ReplayMetadata copyMetadataShell(ReplayMetadata source) {
        ReplayMetadata copy = ReplayMetadata.fromJson(source.toJson());
        if (copy == null) {
            throw new IllegalArgumentException("Source metadata cannot be copied");
        }
        copy.replayIdentifier = UUID.randomUUID();
        return copy;
    }

    private static ReplayChunkMetadata copyChunkMeta(ReplayChunkMetadata source) {
        ReplayChunkMetadata copy = ReplayChunkMetadata.fromJson(source.toJson());
        if (copy == null) {
            throw new IllegalArgumentException("Chunk metadata cannot be copied");
        }
        return copy;
    }

    /**
     * Works on the marker's JSON form so serverTick and range can be shifted without handling the
     * rest of the marker. Values are shifted by actualStartTick and clamped to [0, duration]; with
     * an actual range of [100, 300), a serverTick of 350 becomes 200 and 40 becomes 0. A range
     * without endTick takes its startTick.
     */
    static ReplayMarker copyMarkerForRange(ReplayMarker source, int actualStartTick, int actualEndTick) {
        JsonObject markerJson = FlashReplayGson.COMPRESSED.toJsonTree(source, ReplayMarker.class).getAsJsonObject();
        int outputDuration = actualEndTick - actualStartTick;
        if (markerJson.has("serverTick")) {
            markerJson.addProperty("serverTick", clamp(markerJson.get("serverTick").getAsInt() - actualStartTick, 0, outputDuration));
        }
        if (markerJson.has("range") && markerJson.get("range").isJsonObject()) {
            JsonObject range = markerJson.getAsJsonObject("range");
            int startTick = range.has("startTick") ? range.get("startTick").getAsInt() : 0;
            int endTick = range.has("endTick") ? range.get("endTick").getAsInt() : startTick;
            range.addProperty("startTick", clamp(startTick - actualStartTick, 0, outputDuration));
            range.addProperty("endTick", clamp(endTick - actualStartTick, 0, outputDuration));
        }
        return FlashReplayGson.COMPRESSED.fromJson(markerJson, ReplayMarker.class);
    }

    private static JsonObject rangeExportMetadata(int requestedStartTick, int requestedEndTick, int actualStartTick, int actualEndTick) {
        JsonObject json = new JsonObject();
        json.addProperty("requestedStartTick", requestedStartTick);
        json.addProperty("requestedEndTick", requestedEndTick);
        json.addProperty("actualStartTick", actualStartTick);
        json.addProperty("actualEndTick", actualEndTick);
        return json;
    }

    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * The requested ticks are what the caller asked for; the actual ticks are the whole-chunk span
     * that is exported.
     */
    public record RangeExportPlan(
            int requestedStartTick,
            int requestedEndTick,
            int actualStartTick,
            int actualEndTick,
            List<ChunkCopy> chunks,
            ReplayMetadata outputMetadata) {
    }

    /**
     * The source ticks are the chunk's span on the source timeline; outputStartTick is where the
     * chunk begins in the export.
     */
    public record ChunkCopy(
            String sourceChunkName,
            String outputChunkName,
            int sourceStartTick,
            int sourceEndTick,
            int outputStartTick) {
    }

    private record ChunkInterval(
            String chunkName,
            ReplayChunkMetadata meta,
            int startTick,
            int endTick) {
    }
}
