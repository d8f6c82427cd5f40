// Stand-in for Minecraft's Items (host; not rebuilt): only the items FlashReplay names, registered in
// BuiltInRegistries.ITEM under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    /**
     * Each is a plain Item; in the game bows, crossbows, fishing rods, shields and rockets are
     * Item subclasses with their own use behaviour.
     */
    public static final Item AIR = register("air", new Item());
    public static final Item BOW = register("bow", new Item());
    public static final Item CROSSBOW = register("crossbow", new Item());
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new Item());
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item());
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item());
    public static final Item ELYTRA = register("elytra", new Item());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item());
    public static final Item FISHING_ROD = register("fishing_rod", new Item());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item());
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new Item());
    public static final Item GOLDEN_HELMET = register("golden_helmet", new Item());
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item());
    public static final Item IRON_HELMET = register("iron_helmet", new Item());
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item());
    public static final Item SHIELD = register("shield", new Item());

    private Items() {
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), item);
    }
}
