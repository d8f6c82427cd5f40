/*
 * Emits an arm-swing animation packet for the local player when a swing starts or restarts, found
 * by comparing the player's swing flag and swing timer with the values seen on the previous call.
 */
package com.mivefen.flashreplay.record;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.world.InteractionHand;

final class LocalPlayerSwingTracker {
    private boolean wasSwinging = false;
    private int lastSwingTime = -1;

    void track(LocalPlayer player, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        // A swing is new when swinging turns on, or when swingTime dropped while still swinging;
        // for example, 4 followed by 0 means a restart.
        if (player.swinging && (!wasSwinging || lastSwingTime > player.swingTime)) {
            int animation = player.swingingArm == InteractionHand.MAIN_HAND ? 0 : 3;
            gamePackets.add(new ClientboundAnimatePacket(player, animation));
        }
        lastSwingTime = player.swingTime;
        wasSwinging = player.swinging;
    }
}
