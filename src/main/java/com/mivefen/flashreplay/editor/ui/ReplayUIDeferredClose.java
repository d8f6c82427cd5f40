/*
 * Queues texture ids and AutoCloseable resources from any thread and releases them in one batch
 * when drain is called. Both queues share one lock, so enqueueing and draining never interleave.
 * Each drain empties both queues and reports how many entries it handled and how many closes
 * threw.
 */
package com.mivefen.flashreplay.editor.ui;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntConsumer;

final class ReplayUIDeferredClose {
    private static final Lock deferredCloseLock = new ReentrantLock();
    private static final IntList deferredCloseTextureIds = new IntArrayList();
    private static final List<AutoCloseable> deferredClose = new ArrayList<>();

    private ReplayUIDeferredClose() {
    }

    @FunctionalInterface
    interface CloseOperation {
        void close(AutoCloseable closeable) throws Exception;
    }

    /**
     * Counts taken at the start of a drain: queued texture ids, queued closeables, and closeables
     * whose close threw.
     */
    record DrainResult(int textureIds, int closeables, int closeFailures) {
    }

    static void deferredCloseTextureId(int textureId) {
        deferredCloseLock.lock();
        try {
            deferredCloseTextureIds.add(textureId);
        } finally {
            deferredCloseLock.unlock();
        }
    }

    static void deferredClose(AutoCloseable autoCloseable) {
        deferredCloseLock.lock();
        try {
            deferredClose.add(autoCloseable);
        } finally {
            deferredCloseLock.unlock();
        }
    }

    /**
     * Closes each queued closeable with its own close method. The consumer given for texture ids
     * does nothing, so the ids are only counted and cleared.
     */
    static DrainResult drain() {
        return drain(id -> {
        }, AutoCloseable::close);
    }

    /**
     * Callbacks run while the lock is held, so enqueues from other threads wait until the drain
     * returns. A close that throws is counted and the loop moves on. An exception from
     * releaseTexture is not caught, so it propagates and leaves both queues uncleared.
     */
    static DrainResult drain(IntConsumer releaseTexture, CloseOperation closeOperation) {
        deferredCloseLock.lock();
        try {
            int textureCount = deferredCloseTextureIds.size();
            int closeableCount = deferredClose.size();
            int closeFailures = 0;
            for (int id : deferredCloseTextureIds) {
                releaseTexture.accept(id);
            }
            deferredCloseTextureIds.clear();

            for (AutoCloseable closeable : deferredClose) {
                try {
                    closeOperation.close(closeable);
                } catch (Exception exception) {
                    closeFailures++;
                }
            }
            deferredClose.clear();
            return new DrainResult(textureCount, closeableCount, closeFailures);
        } finally {
            deferredCloseLock.unlock();
        }
    }
}
