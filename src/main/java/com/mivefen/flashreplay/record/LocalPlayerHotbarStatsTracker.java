/*
 * Turns changes in the local player's experience, health, food, saturation, selected slot and
 * hotbar items into the clientbound packets a server would send for them, appending them to a
 * caller-supplied list. Each field holds the last value recorded; reset sets them to -1 or null,
 * so the first track call afterwards emits every stat packet. track and trackHotbarSlots are
 * independent per-call checks, and seedFromSnapshot adds the snapshot's packets while priming the
 * XP fields. All three return early when the recordHotbar config flag is off.
 */
package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.FlashReplay;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

final class LocalPlayerHotbarStatsTracker {
    /**
     * Indexed by hotbar slot 0 to 8; a null entry means the slot has not been seen yet.
     */
    private final ItemStack[] lastHotbarItems = new ItemStack[9];
    private int lastSelectedSlot = -1;
    private float lastExperienceProgress = -1.0f;
    private int lastTotalExperience = -1;
    private int lastExperienceLevel = -1;
    private int lastFoodLevel = -1;
    private float lastSaturationLevel = -1.0f;
    private float lastHealth = -1.0f;

    void reset() {
        lastSelectedSlot = -1;
        lastExperienceProgress = -1.0f;
        lastTotalExperience = -1;
        lastExperienceLevel = -1;
        lastFoodLevel = -1;
        lastSaturationLevel = -1.0f;
        lastHealth = -1.0f;
        Arrays.fill(lastHotbarItems, null);
    }

    void track(LocalPlayer player, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        if (!FlashReplay.getConfig().recording.recordHotbar) {
            return; // Hotbar-adjacent packet tracking disabled by config.
        }
        // Track XP changes
        if (player.experienceProgress != lastExperienceProgress
                || player.totalExperience != lastTotalExperience
                || player.experienceLevel != lastExperienceLevel) {
            // All three XP values travel in one packet, so a change to any one of them re-records
            // all three.
            lastExperienceProgress = player.experienceProgress;
            lastTotalExperience = player.totalExperience;
            lastExperienceLevel = player.experienceLevel;
            gamePackets.add(new ClientboundSetExperiencePacket(
                    player.experienceProgress, player.totalExperience, player.experienceLevel));
        }

        // Track health/food/saturation changes
        FoodData foodData = player.getFoodData();
        if (foodData.getFoodLevel() != lastFoodLevel || foodData.getSaturationLevel() != lastSaturationLevel
                || player.getHealth() != lastHealth) {
            lastFoodLevel = foodData.getFoodLevel();
            lastSaturationLevel = foodData.getSaturationLevel();
            lastHealth = player.getHealth();
            // Health, food or saturation changes trigger this packet, which carries all three.
            gamePackets.add(new ClientboundSetHealthPacket(
                    player.getHealth(), foodData.getFoodLevel(), foodData.getSaturationLevel()));
        }

        // Track selected hotbar slot changes
        int selectedSlot = player.getInventory().getSelectedSlot();
        if (selectedSlot != lastSelectedSlot) {
            gamePackets.add(new ClientboundSetHeldSlotPacket(selectedSlot));
            lastSelectedSlot = selectedSlot;
        }
    }

    void trackHotbarSlots(LocalPlayer player, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        if (!FlashReplay.getConfig().recording.recordHotbar) {
            return; // Hotbar slot recording disabled by config.
        }
        for (int i = 0; i < lastHotbarItems.length; i++) {
            ItemStack hotbarItem = player.getInventory().getItem(i);
            // The first pass over a slot only stores it and emits nothing, so slot packets come
            // only from later changes.
            if (lastHotbarItems[i] == null) {
                // A copy is stored because comparing with the live stack object would not reveal
                // changes made to it in place.
                lastHotbarItems[i] = hotbarItem.copy();
            } else if (!ItemStack.matches(lastHotbarItems[i], hotbarItem)) {
                ItemStack copied = hotbarItem.copy();
                lastHotbarItems[i] = copied;
                // The stored copy, not the live stack, goes into the packet, so it keeps the value
                // seen at this tick.
                gamePackets.add(new ClientboundContainerSetSlotPacket(-2, 0, i, copied));
            }
        }
    }

    void seedFromSnapshot(LocalPlayer localPlayer, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        if (!FlashReplay.getConfig().recording.recordHotbar) {
            return; // Initial hotbar snapshot disabled by config.
        }
        // Seed XP tracking so the next live tick doesn't re-send it
        // (it is captured in the snapshot packets below)
        lastExperienceProgress = localPlayer.experienceProgress;
        lastTotalExperience = localPlayer.totalExperience;
        lastExperienceLevel = localPlayer.experienceLevel;

        // Also capture the snapshot's hotbar/stat packets.
        gamePackets.addAll(SnapshotHotbarStatsPackets.toPackets(localPlayer));
    }
}
