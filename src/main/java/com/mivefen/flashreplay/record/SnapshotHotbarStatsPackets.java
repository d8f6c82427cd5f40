/*
 * Captures a player's experience, health, food, selected slot and nine hotbar stacks into an
 * immutable State. The State is then turned into packets in a fixed order: experience, health,
 * held slot, and one slot update per hotbar index. State copies stacks both when it is built and
 * when they are read, so neither the source inventory nor a caller can change a captured snapshot.
 */
package com.mivefen.flashreplay.record;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

/** Builds the status and hotbar packets written into replay snapshot bootstraps. */
public final class SnapshotHotbarStatsPackets {

    private static final int HOTBAR_SIZE = 9;

    private SnapshotHotbarStatsPackets() {}

    public record State(
        float experienceProgress,
        int totalExperience,
        int experienceLevel,
        float health,
        int foodLevel,
        float saturationLevel,
        int selectedSlot,
        List<ItemStack> hotbarItems
    ) {
        /**
         * Rejects any list that is not exactly nine long, so eight stacks throw; null entries
         * become empty stacks, and the rest are copied into an unmodifiable list.
         */
        public State {
            Objects.requireNonNull(hotbarItems, "hotbarItems");
            if (hotbarItems.size() != HOTBAR_SIZE) {
                throw new IllegalArgumentException("Hotbar snapshot requires exactly " + HOTBAR_SIZE + " items, got " + hotbarItems.size());
            }
            hotbarItems = hotbarItems.stream()
                .map(stack -> stack == null ? ItemStack.EMPTY : stack.copy())
                .toList();
        }

        /**
         * Returns fresh copies on every call, so changing a returned stack leaves the stored
         * snapshot unchanged.
         */
        @Override
        public List<ItemStack> hotbarItems() {
            return hotbarItems.stream()
                .map(ItemStack::copy)
                .toList();
        }
    }

    public static State stateFromPlayer(Player player) {
        Objects.requireNonNull(player, "player");
        FoodData foodData = player.getFoodData();
        List<ItemStack> hotbarItems = new ArrayList<>(HOTBAR_SIZE);
        // Hotbar slots are inventory indices 0 through 8; the State constructor copies the stacks,
        // so they are not copied here.
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            hotbarItems.add(player.getInventory().getItem(slot));
        }

        return new State(
            player.experienceProgress,
            player.totalExperience,
            player.experienceLevel,
            player.getHealth(),
            foodData.getFoodLevel(),
            foodData.getSaturationLevel(),
            player.getInventory().getSelectedSlot(),
            hotbarItems
        );
    }

    public static List<Packet<? super ClientGamePacketListener>> toPackets(Player player) {
        return toPackets(stateFromPlayer(player));
    }

    public static List<Packet<? super ClientGamePacketListener>> toPackets(State state) {
        // The capacity is 3 status packets plus 9 slot packets, 12 in total.
        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>(3 + HOTBAR_SIZE);
        write(state, packets);
        return List.copyOf(packets);
    }

    public static void write(State state, List<Packet<? super ClientGamePacketListener>> packets) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(packets, "packets");

        packets.add(new ClientboundSetExperiencePacket(
            state.experienceProgress(),
            state.totalExperience(),
            state.experienceLevel()
        ));
        packets.add(new ClientboundSetHealthPacket(
            state.health(),
            state.foodLevel(),
            state.saturationLevel()
        ));
        // The selected slot is passed through unchecked; only the size of the hotbar list is
        // validated.
        packets.add(new ClientboundSetHeldSlotPacket(state.selectedSlot()));

        // The list is read once, so the accessor copies the nine stacks a single time instead of
        // once per slot.
        List<ItemStack> hotbarItems = state.hotbarItems();
        for (int slot = 0; slot < HOTBAR_SIZE; slot++) {
            // Container id -2 addresses the player's own inventory.
            packets.add(new ClientboundContainerSetSlotPacket(
                -2,
                0,
                slot,
                hotbarItems.get(slot)
            ));
        }
    }
}
