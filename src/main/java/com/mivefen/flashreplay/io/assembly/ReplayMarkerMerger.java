package com.mivefen.flashreplay.io.assembly;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges equivalent semantic markers from member timelines onto one aligned timeline.
 */
public final class ReplayMarkerMerger {
    public record SourceMarker(String sourceId, int alignedTick, String label) {}
    public record MergedMarker(int tick, String label, List<String> sources) {
        public MergedMarker { sources = List.copyOf(sources); }
    }

    private ReplayMarkerMerger() {
    }

    public static List<MergedMarker> merge(List<SourceMarker> markers) {
        Map<String, List<String>> sourcesByKey = new LinkedHashMap<>();
        Map<String, SourceMarker> sampleByKey = new LinkedHashMap<>();
        for (SourceMarker marker : markers) {
            String key = marker.alignedTick() + "\u0000" + marker.label();
            List<String> sources = sourcesByKey.computeIfAbsent(key, ignored -> new ArrayList<>());
            if (!sources.contains(marker.sourceId())) {
                sources.add(marker.sourceId());
            }
            sampleByKey.putIfAbsent(key, marker);
        }

        List<MergedMarker> merged = new ArrayList<>();
        for (var entry : sourcesByKey.entrySet()) {
            SourceMarker sample = sampleByKey.get(entry.getKey());
            merged.add(new MergedMarker(sample.alignedTick(), sample.label(), entry.getValue()));
        }
        return merged;
    }
}
