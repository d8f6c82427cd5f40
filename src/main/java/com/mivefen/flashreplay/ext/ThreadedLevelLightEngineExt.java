/*
 * Declares submitting a task to the light engine for one chunk's x and z.
 */
package com.mivefen.flashreplay.ext;

public interface ThreadedLevelLightEngineExt {
    void flashReplay$submitPost(int chunkX, int chunkZ, Runnable task);
}
