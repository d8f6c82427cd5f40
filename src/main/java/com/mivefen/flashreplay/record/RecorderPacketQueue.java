/*
 * A FIFO of packets, each paired with the protocol phase it belongs to, built on a concurrent
 * queue. Any thread can add packets while another thread polls or drains them.
 */
package com.mivefen.flashreplay.record;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;

final class RecorderPacketQueue {
    record Entry(Packet<?> packet, ConnectionProtocol phase) { }

    private final Queue<Entry> pendingPackets = new ConcurrentLinkedQueue<>();

    boolean isEmpty() {
        return pendingPackets.isEmpty();
    }

    void add(Packet<?> packet, ConnectionProtocol phase) {
        pendingPackets.add(new Entry(packet, phase));
    }

    Entry poll() {
        return pendingPackets.poll();
    }

    /**
     * Polls until the queue is empty, hands each entry to consumer in arrival order and returns
     * the count. Entries added during the drain are taken too. A throwing consumer ends the drain,
     * and the entry it was given has already been removed.
     */
    int drainTo(Consumer<Entry> consumer) {
        int drained = 0;
        Entry entry;
        while ((entry = poll()) != null) {
            consumer.accept(entry);
            drained++;
        }
        return drained;
    }
}
