package com.mivefen.flashreplay.exporting;

import net.minecraft.client.DeltaTracker;

/**
 * One export frame: its index among all frames, the replay ticks it shows and whether the world
 * is frozen in it.
 */
record ExportTickContext(int frameIndex, int totalFrames, double serverTick, double clientTick, boolean frozen) {

    static ExportTickContext of(ExportFrameTickSchedule.Frame frame, int totalFrames) {
        return new ExportTickContext(frame.index(), totalFrames, frame.serverTick(), frame.clientTick(), frame.frozen());
    }

    /** Fraction of the client tick this frame is drawn at. */
    float partialTick() {
        return (float) (clientTick - Math.floor(clientTick));
    }

    /**
     * Puts this frame's partial tick back into the game timer, which rendering and client ticks
     * may have moved.
     */
    void applyTimer(DeltaTracker.Timer timer) {
        if (timer instanceof ExportTimerExt ext) {
            ext.flashReplay$setExportPartialTick(partialTick(), frozen);
        }
    }
}
