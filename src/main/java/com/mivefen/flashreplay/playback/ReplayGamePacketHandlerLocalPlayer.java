/*
 * Applies recorded packets about the recording player to that player's entity in the replay server
 * level, located each time through self.entityIndex.localPlayerId(). Inventory, held-slot,
 * experience and food updates are also copied into per-viewer lastFirstPerson caches and sent as
 * ReplayRemote payloads to every replay viewer whose lastFirstPersonDataUUID equals the player's
 * UUID. Rotation, cursor item, vehicle and look-at updates change only the entity. Each handler
 * does nothing when the looked-up entity is not a Player.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.packet.ReplayRemoteExperience;
import com.mivefen.flashreplay.packet.ReplayRemoteFoodData;
import com.mivefen.flashreplay.packet.ReplayRemoteSelectHotbarSlot;
import com.mivefen.flashreplay.packet.ReplayRemoteSetSlot;

import java.util.Objects;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerLookAtPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerRotationPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static handlers; each receives the owning ReplayGamePacketHandler as self and reads
 * its level, entity index and replay server viewers from it.
 */
final class ReplayGamePacketHandlerLocalPlayer {
    private ReplayGamePacketHandlerLocalPlayer() {
    }

    /**
     * Outcome of planCarriedItemUpdate; handleSelectedSlot changes state only on APPLY.
     */
    enum CarriedItemAction {
        IGNORE_INVALID_SLOT,
        IGNORE_ALREADY_SELECTED,
        APPLY
    }

    /**
     * Pure decision with no side effects, so it can be checked apart from a live player. The
     * slot-range check runs first, so an out-of-range request such as -1 is reported as invalid
     * even if it equals currentSlot. Requesting 3 while 3 is selected gives
     * IGNORE_ALREADY_SELECTED; requesting 3 while 5 is selected gives APPLY.
     */
    static CarriedItemAction planCarriedItemUpdate(int requestedSlot, int currentSlot) {
        if (!Inventory.isHotbarSlot(requestedSlot)) {
            return CarriedItemAction.IGNORE_INVALID_SLOT;
        }
        if (currentSlot == requestedSlot) {
            return CarriedItemAction.IGNORE_ALREADY_SELECTED;
        }
        return CarriedItemAction.APPLY;
    }

    static void handleContainerSetSlot(ReplayGamePacketHandler self, ClientboundContainerSetSlotPacket packet) {
        ServerLevel level = self.level();
        if (level == null) {
            return;
        }

        // The local player may not be spawned in the replay level yet, or the id may belong to
        // another entity type; the packet is then dropped.
        Entity entity = level.getEntity(self.entityIndex.localPlayerId());
        if (!(entity instanceof Player player)) {
            return;
        }

        // Container id -2 addresses the player's own inventory
        if (packet.getContainerId() == -2) {
            int slot = packet.getSlot();
            ItemStack itemStack = packet.getItem();
            // The entity's inventory takes any slot the packet names, while the viewer mirroring
            // below only covers slots inside the cached hotbar array.
            player.getInventory().setItem(slot, itemStack);

            for (ReplayPlayer replayViewer : self.replayServer.getReplayViewers()) {
                // A viewer gets the update only if it is watching this player in first person and
                // the slot fits its cache; with a 9-long array, slot 20 updates the entity but no
                // viewer.
                if (Objects.equals(replayViewer.lastFirstPersonDataUUID, player.getUUID()) && slot >= 0 && slot < replayViewer.lastFirstPersonHotbarItems.length) {
                    // Separate copies go into the cache and the payload, so neither shares the
                    // ItemStack object now held by the inventory.
                    replayViewer.lastFirstPersonHotbarItems[slot] = itemStack.copy();

                    PacketDistributor.sendToPlayer(
                            replayViewer,
                            new ReplayRemoteSetSlot(
                                    player.getId(),
                                    slot,
                                    itemStack.copy()
                            )
                    );
                }
            }
        }
    }

    static void handleSetHeldSlot(ReplayGamePacketHandler self, ClientboundSetHeldSlotPacket packet) {
        // Routes through the shared selected-slot path so the planning rule and viewer mirroring
        // live in one place.
        handleSelectedSlot(self, packet.slot());
    }

    private static void handleSelectedSlot(ReplayGamePacketHandler self, int requestedSlot) {
        if (self.level() == null) {
            return;
        }

        Entity entity = self.level().getEntity(self.entityIndex.localPlayerId());
        if (!(entity instanceof Player player)) {
            return;
        }

        Inventory inventory = player.getInventory();
        int currentSlot = inventory.getSelectedSlot();
        // Returning here also stops a redundant ReplayRemoteSelectHotbarSlot when the slot is
        // unchanged.
        if (planCarriedItemUpdate(requestedSlot, currentSlot) != CarriedItemAction.APPLY) {
            return;
        }

        inventory.setSelectedSlot(requestedSlot);

        for (ReplayPlayer replayViewer : self.replayServer.getReplayViewers()) {
            if (Objects.equals(replayViewer.lastFirstPersonDataUUID, player.getUUID())) {
                // The cache is updated before sending so the viewer's stored state matches what it
                // has just been told.
                replayViewer.lastFirstPersonSelectedSlot = requestedSlot;

                PacketDistributor.sendToPlayer(
                        replayViewer,
                        new ReplayRemoteSelectHotbarSlot(
                                player.getId(),
                                requestedSlot
                        )
                );
            }
        }
    }

    static void handleRotatePlayer(ReplayGamePacketHandler self, ClientboundPlayerRotationPacket packet) {
        if (self.level() == null) {
            return;
        }

        Entity entity = self.level().getEntity(self.entityIndex.localPlayerId());
        if (!(entity instanceof Player player)) {
            return;
        }

        // Relative flags add the packet value to the current angle: with yaw 90 and relative yRot
        // 10 the result is 100, while an absolute 10 gives 10.
        float yRot = packet.relativeY() ? player.getYRot() + packet.yRot() : packet.yRot();
        float xRot = packet.relativeX() ? player.getXRot() + packet.xRot() : packet.xRot();

        player.setYRot(yRot);
        player.setXRot(xRot);
        // Sets the previous-tick rotation to the new one so interpolation between old and current
        // rotation starts at the new angle.
        player.setOldRot();
    }

    static void handleSetCursorItem(ReplayGamePacketHandler self, ClientboundSetCursorItemPacket packet) {
        if (self.level() == null) {
            return;
        }

        Entity entity = self.level().getEntity(self.entityIndex.localPlayerId());
        if (entity instanceof Player player) {
            // Sets the stack held on the cursor of the player's open container menu; nothing is
            // sent to viewers.
            player.containerMenu.setCarried(packet.contents());
        }
    }

    /**
     * Same flow as the player-inventory branch of handleContainerSetSlot: write the slot on the
     * entity, then mirror it to matching first-person viewers within their cache bounds.
     */
    static void handleSetPlayerInventory(ReplayGamePacketHandler self, ClientboundSetPlayerInventoryPacket packet) {
        if (self.level() == null) {
            return;
        }

        Entity entity = self.level().getEntity(self.entityIndex.localPlayerId());
        if (!(entity instanceof Player player)) {
            return;
        }

        int slot = packet.slot();
        ItemStack itemStack = packet.contents();
        player.getInventory().setItem(slot, itemStack);

        for (ReplayPlayer replayViewer : self.replayServer.getReplayViewers()) {
            if (Objects.equals(replayViewer.lastFirstPersonDataUUID, player.getUUID()) && slot >= 0 && slot < replayViewer.lastFirstPersonHotbarItems.length) {
                replayViewer.lastFirstPersonHotbarItems[slot] = itemStack.copy();

                PacketDistributor.sendToPlayer(
                        replayViewer,
                        new ReplayRemoteSetSlot(
                                player.getId(),
                                slot,
                                itemStack.copy()
                        )
                );
            }
        }
    }

    static void handleSetExperience(ReplayGamePacketHandler self, ClientboundSetExperiencePacket packet) {
        Entity entity = self.level().getEntity(self.entityIndex.localPlayerId());
        if (entity instanceof Player player) {
            // All three experience values are overwritten from the packet; none is derived from
            // the others here.
            player.experienceProgress = packet.getExperienceProgress();
            player.totalExperience = packet.getTotalExperience();
            player.experienceLevel = packet.getExperienceLevel();

            for (ReplayPlayer replayViewer : self.replayServer.getReplayViewers()) {
                if (Objects.equals(replayViewer.lastFirstPersonDataUUID, player.getUUID())) {
                    // Cached values are read back from the player fields just assigned, so cache,
                    // entity and payload carry the same numbers.
                    replayViewer.lastFirstPersonExperienceProgress = player.experienceProgress;
                    replayViewer.lastFirstPersonTotalExperience = player.totalExperience;
                    replayViewer.lastFirstPersonExperienceLevel = player.experienceLevel;

                    PacketDistributor.sendToPlayer(
                            replayViewer,
                            new ReplayRemoteExperience(
                                    player.getId(),
                                    player.experienceProgress,
                                    player.totalExperience,
                                    player.experienceLevel
                            )
                    );
                }
            }
        }
    }

    static void handleSetHealth(ReplayGamePacketHandler self, ClientboundSetHealthPacket packet) {
        Entity entity = self.level().getEntity(self.entityIndex.localPlayerId());
        if (entity instanceof Player player) {
            // Health is set only on the entity; viewers receive food level and saturation, not
            // health.
            player.setHealth(packet.getHealth());

            int food = packet.getFood();
            float saturation = packet.getSaturation();

            // Food and saturation are held in locals so the same values feed the entity, the
            // viewer cache and the payload.
            player.getFoodData().setFoodLevel(food);
            player.getFoodData().setSaturation(saturation);

            for (ReplayPlayer replayViewer : self.replayServer.getReplayViewers()) {
                if (Objects.equals(replayViewer.lastFirstPersonDataUUID, player.getUUID())) {
                    replayViewer.lastFirstPersonFoodLevel = food;
                    replayViewer.lastFirstPersonSaturationLevel = saturation;

                    PacketDistributor.sendToPlayer(
                            replayViewer,
                            new ReplayRemoteFoodData(
                                    player.getId(),
                                    food,
                                    saturation
                            )
                    );
                }
            }
        }
    }

    static void handleMoveVehicle(ReplayGamePacketHandler self, ClientboundMoveVehiclePacket packet) {
        Entity player = self.level().getEntity(self.entityIndex.localPlayerId());
        if (player instanceof Player) {
            // getRootVehicle walks to the bottom of the riding chain and returns the entity itself
            // when it rides nothing, so the inequality means the player is mounted.
            Entity vehicle = player.getRootVehicle();
            if (vehicle != player) {
                Vec3 position = packet.position();

                // The whole root vehicle is moved and rotated to the recorded position; passengers
                // are not repositioned here.
                vehicle.snapTo(
                        position.x(),
                        position.y(),
                        position.z(),
                        packet.yRot(),
                        packet.xRot()
                );
            }
        }
    }

    static void handleLookAt(ReplayGamePacketHandler self, ClientboundPlayerLookAtPacket packet) {
        // Resolves the look target against the replay level; null means the target cannot be
        // resolved there, and the packet is ignored.
        Vec3 position = packet.getPosition(self.level());
        if (position == null) {
            return;
        }

        Entity player = self.level().getEntity(self.entityIndex.localPlayerId());
        if (player instanceof Player) {
            // Turns the player from the packet's anchor, eyes or feet, toward the resolved
            // position.
            player.lookAt(packet.getFromAnchor(), position);
        }
    }
}
