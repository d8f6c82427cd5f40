/*
 * Chooses an equipment adapter for an Actor by testing registered predicates in order, and
 * forwards slot reads and writes to it. Each register call copies the list and returns a new
 * registry, with the new entry placed ahead of the catch-all ANY_ACTOR entry that defaults() adds.
 * get, set and slotIds all go through adapterFor. When no predicate matches, they return an empty
 * stack, do nothing, or return an empty list.
 */
package com.mivefen.flashreplay.actor.preset;

import com.mivefen.flashreplay.actor.Actor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * Dispatcher for {@link ActorEquipmentAdapter}s.  Registrations are checked in
 * order; the first whose predicate accepts the Actor handles it.  Instances are
 * immutable: {@link #register} returns a new registry.
 */
public final class ActorEquipmentAdapterRegistry {

    /**
     * register compares this exact instance with ==, so only this lambda is treated as the
     * catch-all; an equivalent predicate passed in by a caller is not.
     */
    private static final Predicate<Actor> ANY_ACTOR = actor -> true;

    private final List<Registration> registrations;

    private ActorEquipmentAdapterRegistry(List<Registration> registrations) {
        // Each registry wraps its own freshly built list, so earlier registries are not changed by
        // later register calls.
        this.registrations = Collections.unmodifiableList(registrations);
    }

    public static ActorEquipmentAdapterRegistry empty() {
        return new ActorEquipmentAdapterRegistry(List.of());
    }

    public static ActorEquipmentAdapterRegistry defaults() {
        return empty()
                .register(ANY_ACTOR, HumanoidEquipmentAdapter.INSTANCE);
    }

    public ActorEquipmentAdapterRegistry register(Predicate<Actor> predicate, ActorEquipmentAdapter adapter) {
        Objects.requireNonNull(predicate, "predicate");
        Objects.requireNonNull(adapter, "adapter");
        List<Registration> next = new ArrayList<>(registrations);
        // The default catch-all stays last so that adapters added later are still reachable.
        int at = !next.isEmpty() && next.get(next.size() - 1).predicate == ANY_ACTOR
                ? next.size() - 1 : next.size();
        // Example: defaults() holds [ANY→Humanoid]; register(p, a) gives [p→a, ANY→Humanoid], and
        // a further register(q, b) gives [p→a, q→b, ANY→Humanoid].
        next.add(at, new Registration(predicate, adapter));
        return new ActorEquipmentAdapterRegistry(next);
    }

    public ActorEquipmentAdapter adapterFor(Actor actor) {
        for (Registration registration : registrations) {
            if (registration.predicate.test(actor)) {
                return registration.adapter;
            }
        }
        // Null means no registration accepted the Actor, which can happen with empty() or with
        // predicate-only registries.
        return null;
    }

    public ItemStack get(Actor actor, String slotId) {
        ActorEquipmentAdapter adapter = adapterFor(actor);
        if (adapter == null) return emptyStack();
        ItemStack stack = adapter.get(actor, slotId);
        // A null from the adapter is replaced by the empty stack, although emptyStack itself may
        // return null.
        return stack == null ? emptyStack() : stack;
    }

    public void set(Actor actor, String slotId, ItemStack stack) {
        ActorEquipmentAdapter adapter = adapterFor(actor);
        if (adapter != null) {
            adapter.set(actor, slotId, stack);
        }
    }

    public List<String> slotIds(Actor actor) {
        ActorEquipmentAdapter adapter = adapterFor(actor);
        return adapter == null ? List.of() : adapter.slotIds(actor);
    }

    private static ItemStack emptyStack() {
        // Returns null if ItemStack cannot be initialised in the current environment.
        try {
            return ItemStack.EMPTY;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Pairs a predicate with the adapter it selects.
     */
    private record Registration(Predicate<Actor> predicate, ActorEquipmentAdapter adapter) {}
}
