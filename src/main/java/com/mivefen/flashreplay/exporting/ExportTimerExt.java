package com.mivefen.flashreplay.exporting;

/**
 * Implemented on the game's frame timer so an export can draw each frame at an exact partial
 * tick instead of the wall-clock one.
 */
public interface ExportTimerExt {
    void flashReplay$setExportPartialTick(float partialTick, boolean frozen);
}
