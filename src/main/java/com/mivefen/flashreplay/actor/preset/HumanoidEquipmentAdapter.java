/*
 * Reads and writes an actor's equipment by slot id, mapping the six vanilla humanoid ids to fixed
 * inventory indexes and curio:<name>:<index> ids to entries in the identity's curio arrays.
 * slotIds lists the vanilla ids first and then one id for every index of every curio group, and
 * get and set parse any id back through EquipmentSlotIds. Unknown, out-of-range or unbacked slots
 * read as an empty stack and ignore writes. set stores a copy of the stack, so copying gear
 * between actors through this adapter leaves them holding separate stacks.
 */
package com.mivefen.flashreplay.actor.preset;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Adapter for the vanilla humanoid slots ({@code head | chest | legs | feet | mainhand | offhand})
 * backed by {@link ActorIdentity#inventory}, plus any declared Curios slots held in
 * {@link ActorIdentity#curios}.
 *
 * <p>Inventory indices:
 * <ul>
 *   <li>{@code [0]} mainhand</li>
 *   <li>{@code [36]} feet, {@code [37]} legs, {@code [38]} chest, {@code [39]} head</li>
 *   <li>{@code [40]} offhand</li>
 * </ul>
 * Slots outside the existing inventory array are ignored.
 */
public final class HumanoidEquipmentAdapter implements ActorEquipmentAdapter {

    public static final HumanoidEquipmentAdapter INSTANCE = new HumanoidEquipmentAdapter();

    private HumanoidEquipmentAdapter() {
    }

    @Override
    public List<String> slotIds(Actor actor) {
        // The vanilla ids are listed even when the inventory is missing or too short; get and set
        // then treat those slots as empty.
        List<String> ids = new ArrayList<>(EquipmentSlotIds.HUMANOID_SLOTS);
        if (actor != null && actor.identity != null && actor.identity.curios != null) {
            for (Map.Entry<String, ItemStack[]> entry : actor.identity.curios.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                for (int i = 0; i < entry.getValue().length; i++) {
                    // For example, a group "ring" with an array of length 2 yields curio:ring:0
                    // and curio:ring:1.
                    ids.add(EquipmentSlotIds.curioSlot(entry.getKey(), i));
                }
            }
        }
        return ids;
    }

    @Override
    public ItemStack get(Actor actor, String slotId) {
        ItemStack empty = empty();
        if (actor == null || actor.identity == null) {
            return empty;
        }
        ActorIdentity identity = actor.identity;
        // Curio ids are tried first; parseCurioSlot keeps the group name in the caller's case, so
        // the lookup in curios is case-sensitive, and it rejects negative indexes, so only the
        // upper bound is checked below.
        EquipmentSlotIds.CurioRef curio = EquipmentSlotIds.parseCurioSlot(slotId);
        if (curio != null) {
            ItemStack[] stacks = identity.curios.get(curio.runtimeSlotName());
            if (stacks == null || curio.index() >= stacks.length) {
                return empty;
            }
            ItemStack stack = stacks[curio.index()];
            return stack == null ? empty : stack;
        }
        // Vanilla ids are matched after normalize, so " HEAD " reaches index 39.
        int index = vanillaIndex(EquipmentSlotIds.normalize(slotId));
        if (index < 0 || identity.inventory == null || index >= identity.inventory.length) {
            return empty;
        }
        ItemStack stack = identity.inventory[index];
        return stack == null ? empty : stack;
    }

    @Override
    public void set(Actor actor, String slotId, ItemStack stack) {
        if (actor == null || actor.identity == null) {
            return;
        }
        // A null stack clears the slot.
        ItemStack desired = stack == null ? empty() : stack;
        ActorIdentity identity = actor.identity;
        EquipmentSlotIds.CurioRef curio = EquipmentSlotIds.parseCurioSlot(slotId);
        if (curio != null) {
            ItemStack[] stacks = identity.curios.get(curio.runtimeSlotName());
            if (stacks == null || curio.index() >= stacks.length) {
                return;
            }
            // Writes go only into arrays that already exist; set never creates a curio group or
            // grows one, which is why fromActor seeds the groups first.
            stacks[curio.index()] = copyOrEmpty(desired);
            return;
        }
        int index = vanillaIndex(EquipmentSlotIds.normalize(slotId));
        if (index < 0 || identity.inventory == null || index >= identity.inventory.length) {
            return;
        }
        identity.inventory[index] = copyOrEmpty(desired);
    }

    /** Maps a normalised vanilla slot id to its {@link ActorIdentity#inventory} index, or -1. */
    private static int vanillaIndex(String slotId) {
        return switch (slotId) {
            case EquipmentSlotIds.MAINHAND -> 0;
            case EquipmentSlotIds.HEAD -> 39;
            case EquipmentSlotIds.CHEST -> 38;
            case EquipmentSlotIds.LEGS -> 37;
            case EquipmentSlotIds.FEET -> 36;
            case EquipmentSlotIds.OFFHAND -> 40;
            default -> -1;
        };
    }

    /**
     * Null or empty input becomes ItemStack.EMPTY, and anything thrown while copying also yields
     * an empty stack.
     */
    private static ItemStack copyOrEmpty(ItemStack stack) {
        try {
            return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        } catch (Throwable ignored) {
            return empty();
        }
    }

    /**
     * get, set and copyOrEmpty fall back on this; it returns null only if reading ItemStack.EMPTY
     * throws.
     */
    private static ItemStack empty() {
        try {
            return ItemStack.EMPTY;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
