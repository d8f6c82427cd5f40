/*
 * Progress display for a window's taskbar entry: apply maps a TaskbarProgressState to reset, or to
 * a normal or paused state followed by the count and total.
 */
package com.mivefen.flashreplay.exporting.taskbar;

public interface ITaskbar {
    void close();

    void reset();

    void setProgress(long count, long outOf);

    void setPaused();

    void setNormal();

    /** Applies export progress, or clears the taskbar when idle. */
    default void apply(TaskbarProgressState progress) {
        if (!progress.visible()) {
            reset();
            return;
        }
        if (progress.paused()) {
            setPaused();
        } else {
            setNormal();
        }
        setProgress(progress.count(), progress.outOf());
    }
}
