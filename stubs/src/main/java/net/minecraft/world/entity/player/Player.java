// Stand-in for Minecraft's Player (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity.player;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final Set<PlayerModelPart> shownModelParts = EnumSet.allOf(PlayerModelPart.class);
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        this(EntityType.PLAYER, level, gameProfile);
    }

    public Player(EntityType<? extends Player> type, Level level, GameProfile gameProfile) {
        super(type, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Always empty here; the game's Player returns the death location it last stored.
     */
    public Optional<GlobalPos> getLastDeathLocation() {
        return Optional.empty();
    }

    public boolean isReducedDebugInfo() {
        return false;
    }

    /** The speed the player flies at: its abilities' flying speed while flying and riding nothing. */
    protected float getFlyingSpeed() {
        return this.abilities.flying && !this.isPassenger() ? this.abilities.getFlyingSpeed() : 0.02F;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return shownModelParts.contains(part);
    }

    public void stopFallFlying() {
    }

    /**
     * Nothing happens to the target here and interactOn always passes, unlike the game's Player.
     */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void attack(Entity target) {
    }

    /** The stand-in keeps no attack cooldown: the attack is always fully charged. */
    public float getAttackStrengthScale(float adjustTicks) {
        return 1.0F;
    }

    @Override
    public float getEyeHeight() {
        // Fixed standing eye height; the game's player has a lower eye height when crouching or
        // swimming.
        return 1.62F;
    }
}
