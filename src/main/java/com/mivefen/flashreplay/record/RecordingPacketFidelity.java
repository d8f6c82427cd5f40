/*
 * Ranks packets for the async saver. Chunk-with-light, light-update and add-entity packets,
 * including subclasses, are CRITICAL; every other packet is NORMAL. flushPrioritised splits a list
 * of game packets into consecutive runs of equal priority and passes each run to the caller's
 * flush callback in order. This keeps packet order while each run is saved at its own priority.
 */
package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.io.AsyncReplaySaver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;

final class RecordingPacketFidelity {
    private RecordingPacketFidelity() {
    }

    static boolean isIrrecoverable(Class<?> packetClass) {
        return ClientboundLevelChunkWithLightPacket.class.isAssignableFrom(packetClass)
                || ClientboundLightUpdatePacket.class.isAssignableFrom(packetClass)
                || ClientboundAddEntityPacket.class.isAssignableFrom(packetClass);
    }

    static AsyncReplaySaver.Priority priorityFor(Packet<?> packet) {
        return isIrrecoverable(packet.getClass())
                ? AsyncReplaySaver.Priority.CRITICAL
                : AsyncReplaySaver.Priority.NORMAL;
    }

    record Run<T>(AsyncReplaySaver.Priority priority, List<T> items) {
    }

    /**
     * Starts a new run whenever the classifier's result differs from the previous item's, so equal
     * priorities that are not adjacent stay in separate runs. For example, N, N, C, N gives [N,N],
     * [C], [N]. Empty input gives an empty list. The item lists inside each Run are the mutable
     * lists filled here.
     */
    static <T> List<Run<T>> partition(List<T> items, Function<T, AsyncReplaySaver.Priority> classifier) {
        List<Run<T>> runs = new ArrayList<>();
        if (items.isEmpty()) {
            return runs;
        }

        AsyncReplaySaver.Priority runPriority = null;
        List<T> current = null;
        for (T item : items) {
            AsyncReplaySaver.Priority priority = classifier.apply(item);
            // current is null only for the first item, which therefore always opens a run.
            if (current == null || priority != runPriority) {
                current = new ArrayList<>();
                runs.add(new Run<>(priority, current));
                runPriority = priority;
            }
            current.add(item);
        }
        return runs;
    }

    static <P extends Packet<?>> void flushPrioritised(List<P> gamePackets,
                                                       BiConsumer<List<P>, AsyncReplaySaver.Priority> flushRun) {
        for (Run<P> run : partition(gamePackets, RecordingPacketFidelity::priorityFor)) {
            flushRun.accept(run.items(), run.priority());
        }
    }
}
