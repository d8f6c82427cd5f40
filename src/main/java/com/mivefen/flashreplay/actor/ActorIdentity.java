/*
 * Holds how an actor looks and what it carries: a skin source, an optional cape file, a fixed-size
 * inventory of item stacks, named curio slot arrays and named scale values. Each skin setter
 * clears the other two skin sources, and copy() produces an identity whose item arrays can be
 * edited without touching the original.
 */
package com.mivefen.flashreplay.actor;

import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ActorIdentity {
    @Nullable
    public GameProfile gameProfile;
    @Nullable
    public String skinFilePath;
    @Nullable
    public String wardrobeRef;
    @Nullable
    public String capeFilePath;

    public ItemStack[] inventory = new ItemStack[ActorEquipmentKeyframe.INVENTORY_SIZE];
    public Map<String, ItemStack[]> curios = new HashMap<>();
    public Map<String, Float> pehkuiScales = new HashMap<>();

    /**
     * Inventory slots start as the empty stack; if ItemStack cannot be loaded they stay null.
     */
    public ActorIdentity() {
        ItemStack empty = emptyStackOrNull();
        if (empty != null) Arrays.fill(inventory, empty);
    }

    public void setSkin(GameProfile profile) {
        this.gameProfile = profile;
        this.skinFilePath = null;
        this.wardrobeRef = null;
    }

    public void setSkinFromFile(String path) {
        this.skinFilePath = path;
        this.gameProfile = null;
        this.wardrobeRef = null;
    }

    public void setSkinFromWardrobe(String ref) {
        this.wardrobeRef = ref;
        this.gameProfile = null;
        this.skinFilePath = null;
    }

    /**
     * Item stacks are copied one by one and null slots become the empty stack, or null when it is
     * unavailable; the scale map is copied, but the game profile object is shared.
     */
    public ActorIdentity copy() {
        ActorIdentity c = new ActorIdentity();
        c.gameProfile = this.gameProfile;
        c.skinFilePath = this.skinFilePath;
        c.wardrobeRef = this.wardrobeRef;
        c.capeFilePath = this.capeFilePath;

        ItemStack empty = emptyStackOrNull();
        for (int i = 0; i < inventory.length; i++) {
            ItemStack stack = inventory[i];
            c.inventory[i] = stack == null ? empty : stack.copy();
        }
        for (Map.Entry<String, ItemStack[]> e : curios.entrySet()) {
            ItemStack[] src = e.getValue();
            ItemStack[] dst = new ItemStack[src.length];
            for (int i = 0; i < src.length; i++) {
                dst[i] = src[i] == null ? empty : src[i].copy();
            }
            c.curios.put(e.getKey(), dst);
        }
        c.pehkuiScales.putAll(this.pehkuiScales);
        return c;
    }

    /**
     * Reading ItemStack.EMPTY triggers class initialisation, which can throw outside a loaded
     * game; those errors yield null instead.
     */
    @Nullable
    private static ItemStack emptyStackOrNull() {
        ItemStack empty = null;
        try {
            empty = ItemStack.EMPTY;
        } catch (ExceptionInInitializerError | NoClassDefFoundError | IllegalArgumentException ignored) {
            // ItemStack may be unavailable; fall back to null.
        }
        return empty;
    }
}
