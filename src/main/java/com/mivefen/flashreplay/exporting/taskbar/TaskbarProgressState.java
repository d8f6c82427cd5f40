package com.mivefen.flashreplay.exporting.taskbar;

/**
 * Immutable snapshot of taskbar progress; hidden unless both {@link #count()} and {@link #outOf()} are positive.
 */
public record TaskbarProgressState(long count, long outOf, boolean paused) {
    /**
     * Shared instance returned for every hidden state.
     */
    private static final TaskbarProgressState HIDDEN = new TaskbarProgressState(0L, 0L, false);

    public static TaskbarProgressState hidden() {
        return HIDDEN;
    }

    public static TaskbarProgressState from(long count, long outOf, boolean paused) {
        // A zero or negative count or total gives the shared hidden state and drops the paused
        // flag, e.g. from(0, 100, true). A count above the total is not checked.
        if (count <= 0L || outOf <= 0L) {
            return hidden();
        }
        return new TaskbarProgressState(count, outOf, paused);
    }

    public boolean visible() {
        // Checked again here because the record constructor accepts any values directly.
        return count > 0L && outOf > 0L;
    }
}
