/*
 * Applies replayed world-border packets to the client level's WorldBorder, each handler fetching
 * the border from the handler's level and updating the matching properties. Initialization sets
 * center, size, absolute max size and warning values together, and the lerp-size handler shares
 * its size logic through applySizeChange. That helper asks planSizeChange whether to animate, so a
 * positive lerp time starts a timed interpolation and zero or negative time sets the new size
 * directly. The class holds no state.
 */
package com.mivefen.flashreplay.playback;

import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderLerpSizePacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderSizePacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderWarningDelayPacket;
import net.minecraft.network.protocol.game.ClientboundSetBorderWarningDistancePacket;
import net.minecraft.util.Util;
import net.minecraft.world.level.border.WorldBorder;

final class ReplayGamePacketHandlerBorder {
    private ReplayGamePacketHandlerBorder() {
    }

    static void handleInitializeBorder(ReplayGamePacketHandler self, ClientboundInitializeBorderPacket packet) {
        WorldBorder worldBorder = self.level().getWorldBorder();
        worldBorder.setCenter(packet.getNewCenterX(), packet.getNewCenterZ());

        // Uses the same lerp-or-snap rule as a standalone lerp-size packet, so an initial border
        // that is still shrinking keeps animating from the packet's old size.
        applySizeChange(worldBorder, packet.getOldSize(), packet.getNewSize(), packet.getLerpTime());

        worldBorder.setAbsoluteMaxSize(packet.getNewAbsoluteMaxSize());
        worldBorder.setWarningBlocks(packet.getWarningBlocks());
        worldBorder.setWarningTime(packet.getWarningTime());
    }

    static void handleSetBorderLerpSize(ReplayGamePacketHandler self, ClientboundSetBorderLerpSizePacket packet) {
        WorldBorder worldBorder = self.level().getWorldBorder();
        applySizeChange(worldBorder, packet.getOldSize(), packet.getNewSize(), packet.getLerpTime());
    }

    /**
     * How a border-size change is applied to the client {@link WorldBorder}: interpolate
     * between the old and new size over {@code lerpTime}, or jump straight to the new
     * size. A positive lerp duration means a smooth transition; anything else (≤ 0) snaps.
     */
    enum SizeChangeKind {
        LERP,
        IMMEDIATE
    }

    /**
     * Only a strictly positive duration animates: 1000 gives LERP, while 0 or -5 give IMMEDIATE.
     */
    static SizeChangeKind planSizeChange(long lerpTime) {
        return lerpTime > 0 ? SizeChangeKind.LERP : SizeChangeKind.IMMEDIATE;
    }

    private static void applySizeChange(WorldBorder worldBorder, double oldSize, double newSize, long lerpTime) {
        if (planSizeChange(lerpTime) == SizeChangeKind.LERP) {
            // The interpolation is anchored at the current millisecond clock, so it begins when
            // the packet is handled during playback and runs for lerpTime from then.
            worldBorder.lerpSizeBetween(oldSize, newSize, lerpTime, Util.getMillis());
        } else {
            // The old size is ignored here; the border jumps straight to newSize.
            worldBorder.setSize(newSize);
        }
    }

    static void handleSetBorderSize(ReplayGamePacketHandler self, ClientboundSetBorderSizePacket packet) {
        WorldBorder worldBorder = self.level().getWorldBorder();
        // Sets the size directly with no interpolation, unlike the lerp-size path.
        worldBorder.setSize(packet.getSize());
    }

    static void handleSetBorderWarningDelay(ReplayGamePacketHandler self, ClientboundSetBorderWarningDelayPacket packet) {
        WorldBorder worldBorder = self.level().getWorldBorder();
        worldBorder.setWarningTime(packet.getWarningDelay());
    }

    static void handleSetBorderWarningDistance(ReplayGamePacketHandler self, ClientboundSetBorderWarningDistancePacket packet) {
        WorldBorder worldBorder = self.level().getWorldBorder();
        worldBorder.setWarningBlocks(packet.getWarningBlocks());
    }

    static void handleSetBorderCenter(ReplayGamePacketHandler self, ClientboundSetBorderCenterPacket packet) {
        WorldBorder worldBorder = self.level().getWorldBorder();
        worldBorder.setCenter(packet.getNewCenterX(), packet.getNewCenterZ());
    }
}
