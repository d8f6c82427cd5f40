/*
 * Turns every entry of a map-id-to-saved-data map into one client-bound map data packet, in the
 * map's iteration order. Each packet copies its own decoration list and colour array. Later
 * changes to the saved data therefore do not reach packets already built.
 */
package com.mivefen.flashreplay.record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Rebuilds known maps as packets: one packet per map with its scale, lock, decorations and the
 * whole 128 by 128 colour area, in map order.
 */
public final class SnapshotMapData {
    /**
     * Side of the colour patch. Starting at 0,0 it spans the whole colour array, 128 × 128 = 16384
     * entries.
     */
    private static final int MAP_SIZE = 128;

    private SnapshotMapData() {
    }

    public static List<Packet<? super ClientGamePacketListener>> toPackets(Map<MapId, MapItemSavedData> maps) {
        // Pre-sized to the map count, because each entry adds exactly one packet.
        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>(maps.size());
        for (Map.Entry<MapId, MapItemSavedData> entry : maps.entrySet()) {
            MapItemSavedData data = entry.getValue();
            // The decorations are gathered into a fresh list that the packet owns, rather than
            // handing over the saved data's own iterable.
            List<MapDecoration> decorations = new ArrayList<>();
            data.getDecorations().forEach(decorations::add);
            // The clone gives the packet its own colour array. Later writes to data.colors leave
            // packets that are already built unchanged.
            packets.add(new ClientboundMapItemDataPacket(
                    entry.getKey(),
                    data.scale,
                    data.locked,
                    decorations,
                    new MapItemSavedData.MapPatch(0, 0, MAP_SIZE, MAP_SIZE, data.colors.clone())
            ));
        }
        return packets;
    }
}
