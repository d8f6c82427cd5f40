/*
 * Runs catalog load tasks asynchronously, each on its own new virtual thread. A shared semaphore
 * caps how many suppliers run at once across all callers.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

final class ReplayCatalogLoadExecutor {
    /**
     * The cap is the processor count clamped to 2..8: 1 processor gives 2, 4 gives 4, and 16 gives
     * 8.
     */
    private static final int MAX_CONCURRENT_LOADS = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
    private static final Semaphore LOAD_PERMITS = new Semaphore(MAX_CONCURRENT_LOADS);
    private static final ExecutorService EXECUTOR = Executors.newThreadPerTaskExecutor(
            FlashReplayThreads.virtualThreadFactory("Flash Replay Catalog Load")
    );

    private ReplayCatalogLoadExecutor() {
    }

    static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            // A permit is released only if it was acquired, so an interrupt during acquire does
            // not add a permit.
            boolean acquired = false;
            try {
                LOAD_PERMITS.acquire();
                acquired = true;
                return supplier.get();
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag, then fails the returned future with the wrapped
                // exception.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while loading replay catalog", interruptedException);
            } finally {
                if (acquired) {
                    LOAD_PERMITS.release();
                }
            }
        }, EXECUTOR);
    }
}
