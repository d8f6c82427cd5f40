package com.mivefen.flashreplay.editor.ui.windows;

/**
 * Picks which Video Encoder row is active and flags whether that selection is broken.
 * <p>
 * Resolves the row labels, issue flags and the persisted row index into a single decision the
 * window renders: which row to select, and whether the selected row is broken
 * ({@link #selectedBroken}) because no valid row exists.
 */
final class EncoderRowState {

    /** Combo labels, one per row. */
    final String[] labels;
    /** Per-row issue flags. */
    final boolean[] broken;
    /** Row currently shown, or {@code -1} when no encoder is available. */
    final int selectedIndex;
    /** The shown row has a hard issue. */
    final boolean selectedBroken;

    private EncoderRowState(String[] labels, boolean[] broken, int selectedIndex, boolean selectedBroken) {
        this.labels = labels;
        this.broken = broken;
        this.selectedIndex = selectedIndex;
        this.selectedBroken = selectedBroken;
    }

    /**
     * Resolves the display state.
     *
     * @param labels         row labels
     * @param broken         per-row hard-issue flags, in the same order as {@code labels}
     * @param persistedIndex index of the persisted row
     */
    static EncoderRowState build(String[] labels, boolean[] broken, int persistedIndex) {
        // Only indices present in both arrays count, so a longer labels or broken array never gets
        // indexed past the shorter one.
        int n = Math.min(labels.length, broken.length);
        if (n == 0) {
            return new EncoderRowState(labels, broken, -1, false); // no encoder available
        }
        // Start from the persisted pick, clamped in range.
        int selected = clamp(persistedIndex, n);
        // If every row is broken, the clamped persisted row stays selected and selectedBroken
        // comes out true.
        if (broken[selected]) { // prefer a valid encoder over a broken one
            for (int i = 0; i < n; i++) {
                if (!broken[i]) {
                    selected = i;
                    break;
                }
            }
        }
        return new EncoderRowState(labels, broken, selected, broken[selected]);
    }

    /**
     * Returns -1 when count is zero or negative. Otherwise the index is pinned to the nearest end,
     * e.g. clamp(7, 3) = 2 and clamp(-4, 3) = 0.
     */
    static int clamp(int index, int count) {
        if (count <= 0) {
            return -1;
        }
        if (index < 0) {
            return 0;
        }
        if (index >= count) {
            return count - 1;
        }
        return index;
    }
}
