/*
 * Thin helpers that create named threads: started or unstarted virtual threads, unstarted platform
 * threads, and virtual-thread factories.
 */
package com.mivefen.flashreplay.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class FlashReplayThreads {
    private FlashReplayThreads() {
    }

    public static Thread startVirtual(String name, Runnable task) {
        return Thread.ofVirtual().name(name).start(task);
    }

    public static Thread newVirtual(String name, Runnable task) {
        return Thread.ofVirtual().name(name).unstarted(task);
    }

    public static Thread newPlatform(String name, Runnable task) {
        return Thread.ofPlatform().name(name).unstarted(task);
    }

    public static ThreadFactory virtualThreadFactory(String prefix) {
        // Threads get sequential names, prefix-0, prefix-1 and so on.
        return Thread.ofVirtual().name(prefix + "-", 0).factory();
    }

    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String prefix) {
        // The single scheduler thread this executor creates is virtual.
        return Executors.newSingleThreadScheduledExecutor(virtualThreadFactory(prefix));
    }
}
