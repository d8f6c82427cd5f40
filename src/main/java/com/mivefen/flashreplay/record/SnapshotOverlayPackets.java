/*
 * Builds the opening HUD state for a snapshot: one tab list packet, which is written even when the
 * header and footer are absent, followed by one add packet per boss bar.
 */
package com.mivefen.flashreplay.record;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.world.BossEvent;

import org.jetbrains.annotations.Nullable;

/** Builds initial HUD overlay packets for replay snapshots: tab header/footer and boss bars. */
public final class SnapshotOverlayPackets {

    private SnapshotOverlayPackets() {}

    public static void write(
        @Nullable Component tabHeader,
        @Nullable Component tabFooter,
        Collection<? extends BossEvent> bossEvents,
        List<Packet<? super ClientGamePacketListener>> packets
    ) {
        // Only the list is checked here; bossEventPackets checks the collection.
        Objects.requireNonNull(packets, "packets");
        packets.add(tabListPacket(tabHeader, tabFooter));
        packets.addAll(bossEventPackets(bossEvents));
    }

    public static ClientboundTabListPacket tabListPacket(
        @Nullable Component tabHeader,
        @Nullable Component tabFooter
    ) {
        // A null header or footer becomes an empty component, so the packet never carries null.
        return new ClientboundTabListPacket(
            tabHeader != null ? tabHeader : Component.empty(),
            tabFooter != null ? tabFooter : Component.empty()
        );
    }

    public static List<ClientboundBossEventPacket> bossEventPackets(Collection<? extends BossEvent> bossEvents) {
        Objects.requireNonNull(bossEvents, "bossEvents");
        // Sorting by each boss bar's UUID keeps the packet order the same however the collection
        // iterates.
        return bossEvents.stream()
            .sorted(Comparator.comparing(BossEvent::getId))
            .map(ClientboundBossEventPacket::createAddPacket)
            .toList();
    }
}
