/*
 * Decodes icon bytes into a NativeImage on a new virtual thread and returns a future that
 * completes with the image or with whatever was thrown.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.util.FlashReplayThreads;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.CompletableFuture;

final class ReplayIconDecodeExecutor {
    private ReplayIconDecodeExecutor() {
    }

    static CompletableFuture<NativeImage> decode(byte[] iconBytes) {
        // The copy keeps later changes to the caller's array from affecting the decode.
        byte[] iconBytesSnapshot = iconBytes.clone();
        CompletableFuture<NativeImage> future = new CompletableFuture<>();
        FlashReplayThreads.startVirtual("Flash Replay Icon Decode", () -> {
            try {
                future.complete(NativeImage.read(iconBytesSnapshot));
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }
}
