/*
 * Passes replay start info from a world load to the server spin-up through a thread-local.
 * withStartReplayInfo sets it around the load, and callSpin reads it to choose the replay server
 * factory over the original one, then clears it. callSpin sees the info only when it runs on the
 * same thread during that load.
 */
package com.mivefen.flashreplay.playback;

import java.util.function.Function;

public final class MinecraftReplayWorldLoadBridge {

    private MinecraftReplayWorldLoadBridge() {
    }

    public static <I, S> S callSpin(
            ThreadLocal<I> replayInfo,
            Function<Thread, S> function,
            SpinInvoker<S> original,
            ReplayServerFactory<I, S> replayFactory
    ) {
        I info = replayInfo.get();
        try {
            return original.call(selectServerFactory(info, function, replayFactory));
        } finally {
            // The removal is limited to info that was present; withStartReplayInfo's finally
            // clears the thread-local as well.
            if (info != null) {
                replayInfo.remove();
            }
        }
    }

    public static <I, S> Function<Thread, S> selectServerFactory(
            I replayInfo,
            Function<Thread, S> originalFactory,
            ReplayServerFactory<I, S> replayFactory
    ) {
        if (replayInfo == null) {
            return originalFactory;
        }
        // The lambda captures the value, so server creation does not depend on the per-thread
        // state that callSpin clears afterwards.
        return thread -> replayFactory.create(thread, replayInfo);
    }

    public static <I> void withStartReplayInfo(ThreadLocal<I> replayInfo, I info, Runnable worldLoad) {
        replayInfo.set(info);
        try {
            worldLoad.run();
        } finally {
            replayInfo.remove();
        }
    }

    @FunctionalInterface
    public interface SpinInvoker<S> {
        S call(Function<Thread, S> serverFactory);
    }

    @FunctionalInterface
    public interface ReplayServerFactory<I, S> {
        S create(Thread thread, I replayInfo);
    }
}
