/*
 * Rebroadcasts recorded sound packets to replay viewers: positioned sounds go to players in range
 * in the handler level's dimension, entity sounds sound from the entity's live position when it
 * exists, and anything else passes through unchanged.
 */
package com.mivefen.flashreplay.playback;

import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;

final class ReplayGamePacketHandlerSound {
    private ReplayGamePacketHandlerSound() {
    }

    enum EntitySoundRoute {
        BROADCAST_FROM_ENTITY,
        FORWARD_PACKET
    }

    static EntitySoundRoute planEntitySoundRoute(boolean entityPresent) {
        return entityPresent ? EntitySoundRoute.BROADCAST_FROM_ENTITY : EntitySoundRoute.FORWARD_PACKET;
    }

    static void handleSoundEvent(ReplayGamePacketHandler self, ClientboundSoundPacket packet) {
        var sound = packet.getSound();
        double x = packet.getX();
        double y = packet.getY();
        double z = packet.getZ();
        float volume = packet.getVolume();
        var dimension = self.level().dimension();

        // A null first argument excludes no player; the hearing radius comes from the sound event
        // and the recorded volume.
        self.replayServer.getPlayerList().broadcast(null, x, y, z,
                sound.value().getRange(volume),
                dimension, packet);
    }

    static void handleSoundEntityEvent(ReplayGamePacketHandler self, ClientboundSoundEntityPacket packet) {
        var entity = self.level().getEntity(packet.getId());
        // With no matching entity in the replay level there is no position to use, so the packet
        // is forwarded untouched; past this branch entity is non-null.
        if (planEntitySoundRoute(entity != null) == EntitySoundRoute.FORWARD_PACKET) {
            self.forward(packet);
            return;
        }

        var sound = packet.getSound();
        // Position comes from the entity in the replay level, not from the packet.
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        float volume = packet.getVolume();
        var dimension = self.level().dimension();

        self.replayServer.getPlayerList().broadcast(null, x, y, z,
                sound.value().getRange(volume),
                dimension, packet);
    }

    /**
     * Stop requests carry no position, so they are forwarded instead of range-broadcast.
     */
    static void handleStopSoundEvent(ReplayGamePacketHandler self, ClientboundStopSoundPacket packet) {
        self.forward(packet);
    }
}
