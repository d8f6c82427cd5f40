/*
 * Mirrors map item data received during replay, one client-side map per map id, kept in insertion
 * order. The mirror feeds snapshot packets, and it lets viewers' maps be blanked before a snapshot
 * plays.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.record.SnapshotMapData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

final class ReplayServerMapDataMirror {
    /**
     * A zero-filled array of 16384 bytes that covers a full 128 by 128 map patch.
     */
    private static final byte[] BLANK_MAP_COLORS = new byte[128 * 128];

    private final Map<MapId, MapItemSavedData> mapData = new LinkedHashMap<>();

    boolean canCaptureSnapshot() {
        return true;
    }

    // Sends a blank full-map patch for every known map to the viewers, then forgets them.
    void clearForSnapshotPlay(Iterable<ReplayPlayer> viewers) {
        if (this.mapData.isEmpty()) {
            return;
        }

        for (var entry : this.mapData.entrySet()) {
            var data = entry.getValue();
            // Each reset keeps the map's scale and locked state, carries no decorations, and
            // patches the whole map from 0,0.
            var reset = new ClientboundMapItemDataPacket(
                    entry.getKey(),
                    data.scale,
                    data.locked,
                    List.of(),
                    new MapItemSavedData.MapPatch(0, 0, 128, 128, BLANK_MAP_COLORS)
            );
            // viewers is walked once for each map, so it must be an Iterable that can be iterated
            // more than once.
            for (var replayViewer : viewers) {
                replayViewer.connection.send(reset);
            }
        }
        // Clearing after the sends means the next map packet for any id builds a fresh map.
        this.mapData.clear();
    }

    List<Packet<? super ClientGamePacketListener>> captureSnapshotPackets() {
        return SnapshotMapData.toPackets(this.mapData);
    }

    void clear() {
        this.mapData.clear();
    }

    void handleMapItemData(ClientboundMapItemDataPacket packet, ResourceKey<Level> dimension) {
        // The first packet for an id creates the map using that packet's scale, locked flag and
        // the given dimension. Later packets are applied to the existing map and do not change
        // those values.
        var data = this.mapData.get(packet.mapId());
        if (data == null) {
            data = MapItemSavedData.createForClient(packet.scale(), packet.locked(), dimension);
            this.mapData.put(packet.mapId(), data);
        }
        packet.applyToMap(data);
    }
}
