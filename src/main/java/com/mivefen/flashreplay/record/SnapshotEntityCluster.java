/*
 * Turns client entities into replay packets: an add-entity packet, then state packets for synced
 * data, attributes, equipment, passenger links and leash links. The public list builders return
 * unmodifiable copies. They differ in whether add packets are written and in whether synced data
 * covers only non-default values or every field. writeEntities skips anything PacketHelper marks
 * as ignored and writes no add packet for the local player, which still gets its state packets.
 * writeEntityState fixes the order of the packets for each entity.
 */
package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.PacketHelper;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

public final class SnapshotEntityCluster {

    private SnapshotEntityCluster() {}

    /**
     * Produces add-entity and state packets for the given entities, using only the
     * non-default synced entity data.
     */
    public static List<Packet<? super ClientGamePacketListener>> toPackets(Iterable<? extends Entity> entities) {
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        writeEntities(entities, gamePackets);
        return List.copyOf(gamePackets);
    }

    /**
     * Produces replay packets that include vanilla-default entity data.
     *
     * <p>{@link #toPackets(Iterable)} uses only non-default values; this variant sends every
     * synced field, even those that currently hold their defaults.</p>
     */
    public static List<Packet<? super ClientGamePacketListener>> toCompletePackets(Iterable<? extends Entity> entities) {
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        writeEntities(entities, gamePackets, true);
        return List.copyOf(gamePackets);
    }

    /**
     * Produces only the state packets for an already-known entity.
     */
    public static List<Packet<? super ClientGamePacketListener>> toStatePackets(net.minecraft.world.entity.Entity entity) {
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        // The ignore filter applies here as well, so asking for an ignored entity's state gives an
        // empty list rather than an error.
        if (!PacketHelper.shouldIgnoreEntity(entity)) {
            writeEntityState(entity, gamePackets);
        }
        return List.copyOf(gamePackets);
    }

    /**
     * Produces state packets that include vanilla-default synced fields for an already-known entity.
     */
    public static List<Packet<? super ClientGamePacketListener>> toCompleteStatePackets(net.minecraft.world.entity.Entity entity) {
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        if (!PacketHelper.shouldIgnoreEntity(entity)) {
            writeEntityState(entity, gamePackets, true);
        }
        return List.copyOf(gamePackets);
    }

    public static void writeEntities(
        Iterable<? extends net.minecraft.world.entity.Entity> entities,
        List<Packet<? super ClientGamePacketListener>> gamePackets
    ) {
        writeEntities(entities, gamePackets, false);
    }

    private static void writeEntities(
        Iterable<? extends net.minecraft.world.entity.Entity> entities,
        List<Packet<? super ClientGamePacketListener>> gamePackets,
        boolean includeDefaultEntityData
    ) {
        for (net.minecraft.world.entity.Entity entity : entities) {
            if (PacketHelper.shouldIgnoreEntity(entity)) {
                continue;
            }
            // The local player is not spawned through an add-entity packet, but its data,
            // attributes and equipment are still recorded.
            if (!(entity instanceof LocalPlayer)) {
                gamePackets.add(PacketHelper.createAddEntity(entity));
            }
            writeEntityState(entity, gamePackets, includeDefaultEntityData);
        }
    }

    public static void writeEntityState(
        net.minecraft.world.entity.Entity entity,
        List<Packet<? super ClientGamePacketListener>> gamePackets
    ) {
        writeEntityState(entity, gamePackets, false);
    }

    private static void writeEntityState(
        net.minecraft.world.entity.Entity entity,
        List<Packet<? super ClientGamePacketListener>> gamePackets,
        boolean includeDefaultEntityData
    ) {
        // The complete variant reads every registered data item; the default variant sends only
        // values that differ from their defaults, which can leave nothing to send.
        List<SynchedEntityData.DataValue<?>> synchedData = includeDefaultEntityData
            ? allEntityDataValues(entity)
            : entity.getEntityData().getNonDefaultValues();
        // A null list and an empty list both mean no data packet is written.
        if (synchedData != null && !synchedData.isEmpty()) {
            gamePackets.add(new ClientboundSetEntityDataPacket(entity.getId(), synchedData));
        }

        if (entity instanceof LivingEntity livingEntity) {
            List<AttributeInstance> syncedAttributes = sortedSyncableAttributes(livingEntity);
            if (!syncedAttributes.isEmpty()) {
                gamePackets.add(new ClientboundUpdateAttributesPacket(entity.getId(), syncedAttributes));
            }

            List<Pair<EquipmentSlot, ItemStack>> equipment = new ArrayList<>();
            // Every equipment slot is checked and empty stacks are left out; stacks are copied so
            // that later changes to the live entity don't alter the recorded packet.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = livingEntity.getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    equipment.add(Pair.of(slot, stack.copy()));
                }
            }
            if (!equipment.isEmpty()) {
                gamePackets.add(new ClientboundSetEquipmentPacket(entity.getId(), equipment));
            }
        }

        // A vehicle writes the passenger list it carries, and a rider writes its vehicle's list,
        // so when both are in the same batch that vehicle's passenger packet appears twice.
        if (entity.isVehicle()) {
            gamePackets.add(new ClientboundSetPassengersPacket(entity));
        }
        if (entity.isPassenger()) {
            gamePackets.add(new ClientboundSetPassengersPacket(entity.getVehicle()));
        }
        // Leash links are written only for leashable entities that currently have a holder.
        if (entity instanceof Leashable leashable && leashable.isLeashed()) {
            gamePackets.add(new ClientboundSetEntityLinkPacket(entity, leashable.getLeashHolder()));
        }
    }

    private static List<SynchedEntityData.DataValue<?>> allEntityDataValues(net.minecraft.world.entity.Entity entity) {
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        // Null slots in itemsById are skipped; each remaining item contributes its current value.
        for (SynchedEntityData.DataItem<?> item : entity.getEntityData().itemsById) {
            if (item != null) {
                values.add(item.value());
            }
        }
        return values;
    }

    private static List<AttributeInstance> sortedSyncableAttributes(LivingEntity livingEntity) {
        // Attributes are sorted by the text of their registry identifier so repeated snapshots
        // list them in the same order; for example minecraft:armor sorts before
        // minecraft:max_health because 'a' precedes 'm'.
        return livingEntity.getAttributes().getSyncableAttributes().stream()
            .sorted(Comparator.comparing(SnapshotEntityCluster::attributeSortKey))
            .toList();
    }

    private static String attributeSortKey(AttributeInstance instance) {
        // An attribute without a registry key falls back to its registered name, so every instance
        // still gets a sort key.
        return instance.getAttribute().unwrapKey()
            .map(key -> key.identifier().toString())
            .orElseGet(() -> instance.getAttribute().getRegisteredName());
    }

    /**
     * Serializes every client-rendered entity, including its synced data, attributes,
     * equipment, passengers and leash.
     */
    public static void write(ClientLevel clientLevel, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        // Uses the non-default-data variant over every entity the client level renders.
        writeEntities(clientLevel.entitiesForRendering(), gamePackets);
    }

}
