// Stand-in for Minecraft's EquipmentSlot (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY,
    SADDLE
}
