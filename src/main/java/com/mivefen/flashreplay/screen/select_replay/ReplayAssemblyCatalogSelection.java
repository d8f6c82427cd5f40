/*
 * Tracks which replays the user has picked for assembly. Entries are keyed by replay id, kept in
 * selection order, and carry a tick offset and a dimension. toggle adds an entry with offset 0 and
 * the default dimension, or removes it if already present. setSourceOptions replaces an entry's
 * options and requires the source to be selected first. actionState reports whether assembly may
 * proceed, and assemblySources converts the entries in selection order.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.io.assembly.ReplayAssemblySource;
import com.mivefen.flashreplay.screen.ReplaySummary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class ReplayAssemblyCatalogSelection {
    private static final String DEFAULT_DIMENSION = "minecraft:overworld";

    /**
     * Insertion order here is the selection order that selectedSources and assemblySources return.
     */
    private final LinkedHashMap<String, SelectedSource> selected = new LinkedHashMap<>();

    boolean toggle(ReplaySummary summary) {
        String sourceId = sourceId(summary);
        // A non-null removal means the id was already selected, so a second toggle deselects it.
        // The method returns true whether it added or removed.
        SelectedSource removed = selected.remove(sourceId);
        if (removed != null) {
            return true;
        }

        selected.put(sourceId, new SelectedSource(sourceId, summary, 0, DEFAULT_DIMENSION));
        return true;
    }

    boolean isSelected(ReplaySummary summary) {
        return selected.containsKey(sourceId(summary));
    }

    void setSourceOptions(String sourceId, int tickOffset, String dimension) {
        SelectedSource source = selected.get(sourceId);
        if (source == null) {
            throw new IllegalArgumentException("source is not selected: " + sourceId);
        }

        // Putting an existing key back keeps its place in LinkedHashMap order. A blank or null
        // dimension is rejected by the record constructor.
        selected.put(sourceId, new SelectedSource(source.sourceId(), source.summary(), tickOffset, dimension));
    }

    List<SelectedSource> selectedSources() {
        // Returns an unmodifiable snapshot, so later toggles do not change it.
        return List.copyOf(selected.values());
    }

    List<ReplayAssemblySource> assemblySources() {
        return selected.values().stream()
                .map(SelectedSource::toAssemblySource)
                .toList();
    }

    ActionState actionState() {
        // Fewer than two entries, including none, disables the action before the readability
        // check.
        if (selected.size() < 2) {
            return new ActionState(false, "Select at least two replay sources");
        }

        // Collects the name of every source whose summary cannot be opened, in selection order,
        // for example "Replay sources cannot be opened: a, b".
        List<String> blocked = new ArrayList<>();
        for (SelectedSource source : selected.values()) {
            if (!source.summary().canOpen()) {
                blocked.add(source.summary().getReplayName());
            }
        }
        if (!blocked.isEmpty()) {
            return new ActionState(false, "Replay sources cannot be opened: " + String.join(", ", blocked));
        }

        return new ActionState(true, "");
    }

    private static String sourceId(ReplaySummary summary) {
        if (summary == null) {
            throw new IllegalArgumentException("summary must be present");
        }
        return summary.getReplayId();
    }

    record SelectedSource(String sourceId, ReplaySummary summary, int tickOffset, String dimension) {
        /**
         * The tick offset is not range-checked, so negative offsets are accepted.
         */
        SelectedSource {
            if (sourceId == null || sourceId.isBlank()) {
                throw new IllegalArgumentException("source id must not be blank");
            }
            if (summary == null) {
                throw new IllegalArgumentException("summary must be present");
            }
            if (dimension == null || dimension.isBlank()) {
                throw new IllegalArgumentException("dimension must not be blank");
            }
        }

        ReplayAssemblySource toAssemblySource() {
            return new ReplayAssemblySource(sourceId, summary.getPath(), tickOffset, dimension);
        }
    }

    record ActionState(boolean enabled, String reason) {
    }
}
