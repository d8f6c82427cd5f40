package com.mivefen.flashreplay.exporting;

import com.mojang.blaze3d.systems.RenderSystem;

/**
 * Makes the next export frame complete: render-thread work queued by earlier frames (finished
 * uploads, download callbacks) runs before the frame is drawn.
 */
final class PerfectFrames {
    private PerfectFrames() {
    }

    static void waitUntilFrameReady() {
        RenderSystem.executePendingTasks();
    }
}
