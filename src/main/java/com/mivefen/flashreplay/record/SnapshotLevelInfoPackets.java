/*
 * Writes six packets in a fixed order into a list the caller supplies: world border, time, default
 * spawn, a rain start or stop event, then the rain and thunder levels. The small records carry the
 * captured values. write checks every argument for null before adding anything, so a bad call
 * leaves the list untouched.
 */
package com.mivefen.flashreplay.record;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundSetDefaultSpawnPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelData;

/** Builds the world border, time, spawn and weather packets written into replay snapshots. */
public final class SnapshotLevelInfoPackets {

    private SnapshotLevelInfoPackets() {}

    public record TimeState(long gameTime, long dayTime, boolean daylightCycle) {}

    public record SpawnState(ResourceKey<Level> dimension, BlockPos position, float angle, float pitch) {
        /**
         * Dimension and position must be present; angle and pitch are plain floats with no range
         * check.
         */
        public SpawnState {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(position, "position");
        }
    }

    public record WeatherState(boolean raining, float rainLevel, float thunderLevel) {}

    public static void write(
        WorldBorder worldBorder,
        TimeState time,
        SpawnState spawn,
        WeatherState weather,
        List<Packet<? super ClientGamePacketListener>> packets
    ) {
        Objects.requireNonNull(worldBorder, "worldBorder");
        Objects.requireNonNull(time, "time");
        Objects.requireNonNull(spawn, "spawn");
        Objects.requireNonNull(weather, "weather");
        Objects.requireNonNull(packets, "packets");

        // The border packet is built from the live WorldBorder passed in, not from a captured
        // record.
        packets.add(new ClientboundInitializeBorderPacket(worldBorder));
        packets.add(new ClientboundSetTimePacket(time.gameTime(), time.dayTime(), time.daylightCycle()));
        packets.add(new ClientboundSetDefaultSpawnPositionPacket(
            LevelData.RespawnData.of(spawn.dimension(), spawn.position(), spawn.angle(), spawn.pitch())
        ));
        // The start/stop event carries a value of 0.0F; for example, WeatherState(true, 0.5F,
        // 0.0F) yields START_RAINING, then rain level 0.5, then thunder level 0.0.
        packets.add(new ClientboundGameEventPacket(
            weather.raining() ? ClientboundGameEventPacket.START_RAINING : ClientboundGameEventPacket.STOP_RAINING,
            0.0F
        ));
        packets.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, weather.rainLevel()));
        packets.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, weather.thunderLevel()));
    }
}
