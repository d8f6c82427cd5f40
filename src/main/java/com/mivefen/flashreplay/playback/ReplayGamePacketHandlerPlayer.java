/*
 * Handles recorded player-list, entity-removal, mob-effect-removal and abilities packets during
 * playback. Player-list packets are first recorded through handlePlayerInfoSnapshot, then update
 * the entity index's UUID-to-PlayerInfo mapping, then are forwarded. Entity removal discards
 * entities the replay level knows and forwards only the ids it does not. The abilities packet is
 * rejected with UnsupportedPacketException.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.exception.UnsupportedPacketException;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Player packet slice split out of ReplayGamePacketHandler.
 */
final class ReplayGamePacketHandlerPlayer {
    private ReplayGamePacketHandlerPlayer() {
    }

    static void handlePlayerAbilities(ReplayGamePacketHandler self, ClientboundPlayerAbilitiesPacket packet) {
        throw new UnsupportedPacketException(packet);
    }

    static void handlePlayerInfoRemove(ReplayGamePacketHandler self, ClientboundPlayerInfoRemovePacket packet) {
        // The snapshot is recorded before the index forgets the UUIDs, and the packet is forwarded
        // last.
        self.handlePlayerInfoSnapshot(packet);

        for (UUID uuid : packet.profileIds()) {
            self.entityIndex.forgetPlayer(uuid);
        }

        self.forward(packet);
    }

    static void handlePlayerInfoUpdate(ReplayGamePacketHandler self, ClientboundPlayerInfoUpdatePacket packet) {
        self.handlePlayerInfoSnapshot(packet);

        // Only entries in newEntries get a PlayerInfo; requireNonNull throws if such an entry has
        // no profile, before forwarding.
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.newEntries()) {
            PlayerInfo playerInfo = new PlayerInfo(Objects.requireNonNull(entry.profile()), false);
            self.entityIndex.rememberPlayer(entry.profileId(), playerInfo);
        }

        self.forward(packet);
    }

    static void handleRemoveEntities(ReplayGamePacketHandler self, ClientboundRemoveEntitiesPacket packet) {
        IntList forwardRemoveUnknown = new IntArrayList();
        // Ids split two ways: entities present in the replay level are discarded here, and unknown
        // ones are collected for the client.
        packet.getEntityIds().forEach(i -> {
            Entity entity = self.level().getEntity(i);

            if (entity == null) {
                // Let the client remove any existing entities
                forwardRemoveUnknown.add(i);
            } else {
                ReplayEntityTeardown.discardSafely(entity);
            }
        });

        if (!forwardRemoveUnknown.isEmpty()) {
            // A new packet holds just the unknown ids, so for ids 4, 7, 9 with only 7 known, it
            // carries 4 and 9; nothing is sent when all are known.
            self.forward(new ClientboundRemoveEntitiesPacket(forwardRemoveUnknown));
        }
    }

    static void handleRemoveMobEffect(ReplayGamePacketHandler self, ClientboundRemoveMobEffectPacket packet) {
        // getEntityOrPending can return an entity that is not in the level yet; null forwards the
        // packet, and a non-living entity drops it.
        Entity entity = self.getEntityOrPending(packet.entityId());
        if (entity == null) {
            self.forward(packet);
        } else if (entity instanceof LivingEntity livingEntity) {
            livingEntity.removeEffect(packet.effect());
        }
    }
}
