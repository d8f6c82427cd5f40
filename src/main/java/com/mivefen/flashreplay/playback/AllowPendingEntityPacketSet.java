/*
 * Decides whether a packet may be applied to a pending entity by checking the packet's runtime
 * class against a fixed list of eight entity setup packet types. allowPendingEntity rejects null
 * and passes the class to isEntityBootstrapPacket, which scans the list in order and stops at the
 * first match. Each list entry pairs a class with a role label; matching ignores the label.
 */
package com.mivefen.flashreplay.playback;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;

/**
 * Whitelist of entity bootstrap packets (spawn, metadata, attributes, motion, equipment,
 * effects, head rotation, teleport) that are allowed for pending entities.
 */
public class AllowPendingEntityPacketSet {

    /**
     * @return true when the packet's exact class is one of the whitelisted entity bootstrap packets.
     */
    public static boolean allowPendingEntity(Packet<?> packet) {
        // The check uses the exact runtime class, so a subclass of a listed packet type is not
        // allowed.
        return packet != null && isEntityBootstrapPacket(packet.getClass());
    }

    static boolean isEntityBootstrapPacket(Class<?> packetType) {
        // A null class is rejected here as well, since this package-private method can be called
        // directly.
        if (packetType == null) return false;
        for (PendingEntityBootstrapPacket candidate : ENTITY_BOOTSTRAP_PACKETS) {
            if (candidate.matches(packetType)) return true;
        }
        return false;
    }

    /**
     * Immutable list; to allow another packet type, add an entry here. Because static methods
     * trigger class initialization first, the list is always populated before either method reads
     * it.
     */
    private static final List<PendingEntityBootstrapPacket> ENTITY_BOOTSTRAP_PACKETS = List.of(
            PendingEntityBootstrapPacket.firstSight(ClientboundAddEntityPacket.class),
            PendingEntityBootstrapPacket.entityData(ClientboundSetEntityDataPacket.class),
            PendingEntityBootstrapPacket.attributes(ClientboundUpdateAttributesPacket.class),
            PendingEntityBootstrapPacket.motion(ClientboundSetEntityMotionPacket.class),
            PendingEntityBootstrapPacket.equipment(ClientboundSetEquipmentPacket.class),
            PendingEntityBootstrapPacket.effect(ClientboundUpdateMobEffectPacket.class),
            PendingEntityBootstrapPacket.headRotation(ClientboundRotateHeadPacket.class),
            PendingEntityBootstrapPacket.teleport(ClientboundTeleportEntityPacket.class)
    );

    /**
     * The role string only labels the entry; matches compares the class alone.
     */
    private record PendingEntityBootstrapPacket(Class<? extends Packet<?>> type, String role) {
        static PendingEntityBootstrapPacket firstSight(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "spawn");
        }

        static PendingEntityBootstrapPacket entityData(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "metadata");
        }

        static PendingEntityBootstrapPacket attributes(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "attributes");
        }

        static PendingEntityBootstrapPacket motion(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "motion");
        }

        static PendingEntityBootstrapPacket equipment(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "equipment");
        }

        static PendingEntityBootstrapPacket effect(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "effect");
        }

        static PendingEntityBootstrapPacket headRotation(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "head-rotation");
        }

        static PendingEntityBootstrapPacket teleport(Class<? extends Packet<?>> type) {
            return new PendingEntityBootstrapPacket(type, "teleport");
        }

        boolean matches(Class<?> packetType) {
            // Identity comparison rather than isAssignableFrom, so only the exact listed class
            // matches.
            return type == packetType;
        }
    }
}
