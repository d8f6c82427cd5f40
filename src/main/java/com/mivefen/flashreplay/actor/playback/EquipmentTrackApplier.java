package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorEquipment;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.state.KeyframeTrack;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Applies an Actor Equipment keyframe to a puppet's worn and held slots at
 * the playhead.
 */
public final class EquipmentTrackApplier {

	private EquipmentTrackApplier() {
	}

	/**
	 * Writes the captured 41-slot inventory onto the puppet when the track's
	 * change at {@code tick} is an equipment change. Otherwise clears the
	 * slots if the track has keyframes; empty tracks are left alone.
	 */
	public static void applyAt(@Nullable Entity entity, @Nullable KeyframeTrack equipmentTrack,
							   int tick) {
		// Non-living entities have no equipment slots and are skipped.
		if (!(entity instanceof LivingEntity living) || equipmentTrack == null) {
			return;
		}
		KeyframeChange change = equipmentTrack.createKeyframeChange(tick, null);
		if (change instanceof KeyframeChangeActorEquipment equipChange) {
			ActorIdentity id = equipChange.identity();
			// A missing or short inventory leaves the current equipment untouched and does not
			// clear it.
			if (id == null || id.inventory == null || id.inventory.length < ActorEquipmentKeyframe.INVENTORY_SIZE) {
				return;
			}
			// Inventory layout: indices 36-39 armor (36=boots…39=head),
			// 40 offhand, 0 hotbar slot 0 (held item).
			applySlot(living, EquipmentSlot.HEAD, id.inventory[39]);
			applySlot(living, EquipmentSlot.CHEST, id.inventory[38]);
			applySlot(living, EquipmentSlot.LEGS, id.inventory[37]);
			applySlot(living, EquipmentSlot.FEET, id.inventory[36]);
			applySlot(living, EquipmentSlot.OFFHAND, id.inventory[40]);
			applySlot(living, EquipmentSlot.MAINHAND, id.inventory[0]);
		} else if (!equipmentTrack.keyframesByTick.isEmpty()) {
			// The track has keyframes but none yields equipment at this tick:
			// the puppet wears nothing. Empty tracks don't strip equipment.
			clearWornSlots(living);
		}
	}

	private static void clearWornSlots(LivingEntity living) {
		applySlot(living, EquipmentSlot.HEAD, ItemStack.EMPTY);
		applySlot(living, EquipmentSlot.CHEST, ItemStack.EMPTY);
		applySlot(living, EquipmentSlot.LEGS, ItemStack.EMPTY);
		applySlot(living, EquipmentSlot.FEET, ItemStack.EMPTY);
		applySlot(living, EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		applySlot(living, EquipmentSlot.MAINHAND, ItemStack.EMPTY);
	}

	/** Only calls {@code setItemSlot} when the stack actually differs, so
	 * repeated calls don't churn equipment. */
	private static void applySlot(LivingEntity living, EquipmentSlot slot, @Nullable ItemStack stack) {
		// A null stack means an empty slot.
		ItemStack desired = stack == null ? ItemStack.EMPTY : stack;
		// setItemSlot is skipped while item, count and components already match.
		if (!ItemStack.matches(living.getItemBySlot(slot), desired)) {
			// The copy keeps the puppet from sharing a stack with the keyframe's stored identity.
			living.setItemSlot(slot, desired.copy());
		}
	}
}
