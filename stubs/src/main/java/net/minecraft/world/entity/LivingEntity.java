// Stand-in for Minecraft's LivingEntity (host; not rebuilt): only the members FlashReplay calls. Holds the
// equipment, head rotation and health; no world simulation.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final AttributeMap attributes = new AttributeMap();
    public float yHeadRot;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    /**
     * Starts at 20 for every type; Minecraft starts at the type's max health, 10 for a cow.
     */
    private float health = 20.0F;
    private boolean fallFlying;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public boolean isUsingItem() {
        return false;
    }

    public ItemStack getUseItem() {
        return ItemStack.EMPTY;
    }

    public InteractionHand getUsedItemHand() {
        return InteractionHand.MAIN_HAND;
    }

    public int getTicksUsingItem() {
        return 0;
    }

    /**
     * Always restarts the swing; Minecraft restarts it only once the current swing is half done.
     */
    public void swing(InteractionHand hand) {
        swingTime = -1;
        swinging = true;
        swingingArm = hand;
    }

    /** The stand-in runs no swing animation. */
    public float getAttackAnim(float partialTick) {
        return 0.0F;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    /** The stand-in keeps no effects: none is active and none is removed. */
    public boolean hasEffect(Holder<MobEffect> effect) {
        return false;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return false;
    }

    public float getHealth() {
        return health;
    }

    /**
     * Stores any value; Minecraft clamps health between 0 and the max health.
     */
    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    /**
     * No collision here: the movement is added straight to the position.
     */
    public void move(MoverType type, Vec3 movement) {
        setPos(position().add(movement));
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }
}
