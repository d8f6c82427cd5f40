/*
 * Collects the configuration-phase packets a replay needs to rebuild the current client session
 * and appends them, in a fixed order, to a list the caller owns. The order is enabled features,
 * one registry-data packet per synchronized registry, a single tags packet, a pop of all packs,
 * then one push per downloaded server pack. Everything is read from the level's feature flags, the
 * local player's registry access and the client's downloaded-pack manager, so the method must run
 * while a level and a player exist.
 */
package com.mivefen.flashreplay.record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.server.ServerPackManager;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.configuration.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.flag.FeatureFlags;

final class SnapshotConfigurationPackets {

    private SnapshotConfigurationPackets() {}

    /**
     * Appends the configuration-phase packets for the current session: enabled features,
     * synchronized registries, tags and downloaded server resource packs.
     */
    static void write(
        Minecraft minecraft,
        ClientLevel level,
        LocalPlayer localPlayer,
        List<Packet<? super ClientConfigurationPacketListener>> trailingConfigurationPackets
    ) {
        // Feature names come from the level's enabled flag set, and this packet goes ahead of
        // every registry packet in the list.
        trailingConfigurationPackets.add(new ClientboundUpdateEnabledFeaturesPacket(FeatureFlags.REGISTRY.toNames(level.enabledFeatures())));
        RegistryOps<Tag> registryOps = localPlayer.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // An empty known-pack set is passed in; the callback runs once per synchronized registry,
        // and each call becomes its own registry-data packet.
        RegistrySynchronization.packRegistries(
            registryOps,
            localPlayer.registryAccess(),
            Set.of(),
            (resourceKey, registryEntries) -> trailingConfigurationPackets.add(new ClientboundRegistryDataPacket(resourceKey, registryEntries))
        );

        // Tags for every registry of the local player's registry access.
        Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tagsMap = new HashMap<>();
        // Payloads are keyed by registry and merged into one packet, so a registry that fails to
        // serialize loses only its own tags.
        localPlayer.registryAccess().registries().forEach((registryEntry) -> {
            try {
                TagNetworkSerialization.NetworkPayload payload = TagNetworkSerialization.serializeToNetwork(registryEntry.value());
                tagsMap.put(registryEntry.key(), payload);
            } catch (Exception ex) {
                // Registries whose tags can't be serialized are skipped.
            }
        });
        trailingConfigurationPackets.add(new ClientboundUpdateTagsPacket(tagsMap));

        // Pop every currently-applied pack, then push every server pack the client has downloaded.
        trailingConfigurationPackets.add(new ClientboundResourcePackPopPacket(Optional.empty()));
        // Each downloaded pack is pushed again as required, with no prompt, keeping its id and
        // URL; a pack with no hash gets an empty hash string.
        for (ServerPackManager.ServerPackData downloadedPack : minecraft.getDownloadedPackSource().manager.packs) {
            trailingConfigurationPackets.add(
                new ClientboundResourcePackPushPacket(
                    downloadedPack.id,
                    downloadedPack.url.toString(),
                    downloadedPack.hash == null ? "" : downloadedPack.hash.toString(),
                    true,
                    Optional.empty()
                )
            );
        }
    }
}
