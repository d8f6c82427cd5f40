/*
 * For a living entity, draws a collapsible list of its six equipment slots. Each row shows the
 * override item id or the worn item's id, with a hide checkbox, a pick button, and a reset button
 * when an override exists. Edits go into two EditorState maps keyed by the entity UUID:
 * hiddenEquipment (slot sets) and equipmentOverride (slot to item id). Each write marks the state
 * dirty and drops the entity's entry once its set or map is empty. One static pickerSlot records
 * the slot whose picker is open, shared across entities.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.actor.ActorItemPicker;
import com.mivefen.flashreplay.state.EditorState;
import imgui.lordbanana.ImGui;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Selected-entity popup section: per equipment slot, hide what the entity wears or holds, or
 * show another item instead (stored as its item id, resolved by EquipmentRenderOverride).
 */
final class SelectedEntityPopupEquipment {
    private SelectedEntityPopupEquipment() {
    }

    /** Slots a living entity shows, head first. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };

    /** The slot whose item picker is open, or null. */
    private static EquipmentSlot pickerSlot = null;

    /** Closes the item picker; called when the popup opens for another entity. */
    static void resetPickerState() {
        pickerSlot = null;
    }

    /**
     * Returns early for a non-living entity or a collapsed tree node, so treePop at the end runs
     * only when treeNode opened.
     */
    static void render(EditorState editorState, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        if (!ImGui.treeNode(I18n.get("flashreplay.actor.tab.equipment") + "###SelectedEntity_Equipment")) {
            return;
        }
        UUID uuid = entity.getUUID();
        for (EquipmentSlot slot : SLOTS) {
            // A per-slot ID scope lets every row reuse the "##Hide", "##Pick" and "##Reset" ids
            // without collisions; popID below must stay paired with it.
            ImGui.pushID("SelectedEntity_Equipment_" + slot.name());
            String slotLabel = I18n.get("flashreplay.entity_popup.equipment_slot." + slot.name().toLowerCase(Locale.ROOT));
            // The maps are read again for each slot, so an edit made in an earlier row this frame
            // is already visible.
            Map<EquipmentSlot, String> overrides = editorState.equipmentOverride.get(uuid);
            String overrideId = overrides == null ? null : overrides.get(slot);
            ItemStack worn = living.getItemBySlot(slot);
            // An override wins over the worn item, and an empty slot shows "-". For example, worn
            // iron boots with no override show "minecraft:iron_boots".
            String shown = overrideId != null ? overrideId
                    : worn.isEmpty() ? "-" : BuiltInRegistries.ITEM.getKey(worn.getItem()).toString();
            ImGui.textUnformatted(slotLabel + ": " + shown);

            EnumSet<EquipmentSlot> hidden = editorState.hiddenEquipment.get(uuid);
            boolean isHidden = hidden != null && hidden.contains(slot);
            // A true result is taken as a click and flips the state from isHidden, the value drawn
            // this frame.
            if (ReplayUICheckbox.render("##Hide", I18n.get("flashreplay.entity_popup.equipment_hide"), isHidden)) {
                toggleHidden(editorState, uuid, slot, isHidden);
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.entity_popup.equipment_pick"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.entity_popup.equipment_pick") + "##Pick")) {
                // Pressing Pick on the slot that is already open closes its picker, and pressing
                // it on another slot moves the single picker there.
                pickerSlot = pickerSlot == slot ? null : slot;
            }
            if (overrideId != null) {
                ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.reset_to_default"));
                if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.reset_to_default") + "##Reset")) {
                    // A null id removes this slot's override.
                    setOverride(editorState, uuid, slot, null);
                }
            }
            // The picker is drawn only under its own slot and stores the picked item's registry
            // id. A true result closes it.
            if (pickerSlot == slot && ActorItemPicker.render(stack -> setOverride(editorState, uuid, slot,
                    BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))) {
                pickerSlot = null;
            }
            ImGui.popID();
        }
        ImGui.treePop();
    }

    private static void toggleHidden(EditorState editorState, UUID uuid, EquipmentSlot slot, boolean wasHidden) {
        // The set is created even when a slot is being unhidden; the empty check below then
        // removes it again.
        EnumSet<EquipmentSlot> hidden = editorState.hiddenEquipment.computeIfAbsent(uuid, id -> EnumSet.noneOf(EquipmentSlot.class));
        if (wasHidden) {
            hidden.remove(slot);
        } else {
            hidden.add(slot);
        }
        // An empty set is dropped, so the saved state only lists entities with hidden slots.
        if (hidden.isEmpty()) {
            editorState.hiddenEquipment.remove(uuid);
        }
        editorState.markDirty();
    }

    private static void setOverride(EditorState editorState, UUID uuid, EquipmentSlot slot, String itemId) {
        // A reset on an entity with no overrides creates an empty map here, and the check below
        // removes it, so no empty entry is kept.
        Map<EquipmentSlot, String> overrides = editorState.equipmentOverride.computeIfAbsent(uuid, id -> new EnumMap<>(EquipmentSlot.class));
        if (itemId == null) {
            overrides.remove(slot);
        } else {
            overrides.put(slot, itemId);
        }
        if (overrides.isEmpty()) {
            editorState.equipmentOverride.remove(uuid);
        }
        editorState.markDirty();
    }
}
