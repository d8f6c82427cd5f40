// Stand-in for FML's ParallelDispatchEvent (host; not rebuilt): a setup event whose queued work runs after it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> queuedWork = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        queuedWork.add(() -> {
            try {
                work.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Runs the work listeners queued, in order (the loader does this after posting the event). */
    public void runQueuedWork() {
        List<Runnable> work = new ArrayList<>(queuedWork);
        queuedWork.clear();
        work.forEach(Runnable::run);
    }
}
