package com.mivefen.flashreplay.actor.preset;

import com.mivefen.flashreplay.actor.Actor;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Reads / writes equipment slots on an Actor of a specific entity family.
 * Adapter dispatch happens in
 * {@link ActorEquipmentAdapterRegistry#adapterFor(Actor)}.
 */
public interface ActorEquipmentAdapter {

    /** Slot ids this adapter exposes for the given Actor. */
    List<String> slotIds(Actor actor);

    /** Returns the item currently in {@code slotId}. */
    ItemStack get(Actor actor, String slotId);

    /** Writes {@code stack} into {@code slotId}. */
    void set(Actor actor, String slotId, ItemStack stack);
}
