/*
 * Picks the item stack to render in an actor's equipment slot from three editor-state sources in
 * priority order: an item id override, then a hidden-slot set, then captured equipment. Null means
 * no override applies; EMPTY means render nothing in that slot.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

public final class EquipmentRenderOverride {

	private EquipmentRenderOverride() {
	}

	public static @Nullable ItemStack resolve(EditorState editorState, UUID actorUuid, EquipmentSlot slot) {
		if (editorState == null) return null;

		Map<EquipmentSlot, String> overrides = editorState.equipmentOverride.get(actorUuid);
		if (overrides != null) {
			String itemIdStr = overrides.get(slot);
			// A blank, unparseable, unregistered or air id is ignored and falls through to the
			// next source rather than hiding the slot.
			if (itemIdStr != null && !itemIdStr.isBlank()) {
				Identifier itemId = Identifier.tryParse(itemIdStr);
				if (itemId != null) {
					Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
					if (item != null && item != Items.AIR) {
						return new ItemStack(item);
					}
				}
			}
		}

		EnumSet<EquipmentSlot> hidden = editorState.hiddenEquipment.get(actorUuid);
		if (hidden != null && hidden.contains(slot)) {
			return ItemStack.EMPTY;
		}

		Map<EquipmentSlot, ItemStack> autoTake = editorState.actorEquipmentOverride.get(actorUuid);
		if (autoTake != null) {
			ItemStack captured = autoTake.get(slot);
			if (captured != null && !captured.isEmpty()) {
				// Returns a copy, so the stored captured stack is unaffected by whatever the
				// caller does with the result.
				return captured.copy();
			}
		}
		return null;
	}
}
