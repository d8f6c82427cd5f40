/*
 * Works out how first-person arms are drawn when replay playback follows a recorded player. The
 * class holds no state: every method is static, takes plain values or caller-supplied callbacks,
 * and returns small records. The results can be chained: selectHands picks arms from held and used
 * items, restrictToRenderableArms narrows that to the set built by irisHandRenderPlan, and
 * armRenderPlan turns the selection into swing and equip values for one frame. spectatedHandTick
 * advances hand heights once per tick; callers store its heights and lastSpectatingPlayer and pass
 * them back on the next tick. BooleanOverride results reach the caller only through
 * applyBooleanOverride, which leaves the vanilla value alone unless the override flag is set.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.state.EditorState;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class ReplayHandRenderPolicy {
    private ReplayHandRenderPolicy() {}

    /**
     * Which arms to draw; hasAnyHand lets a caller skip arm rendering entirely when both flags are
     * false.
     */
    public record HandSelection(boolean renderMainHand, boolean renderOffHand) {
        public boolean hasAnyHand() {
            return renderMainHand || renderOffHand;
        }
    }

    /**
     * swingProgress is the attack animation for the swinging hand and 0 for the other;
     * equipProgress is 1 minus the interpolated hand height, so a fully raised hand (height 1)
     * gives 0.
     */
    public record ArmRender(InteractionHand hand, float swingProgress, float equipProgress) {}

    /**
     * A null arm means that arm is not drawn; viewPitch is already interpolated for the frame.
     */
    public record ArmRenderPlan(float viewPitch, @Nullable ArmRender mainArm, @Nullable ArmRender offArm) {
        public boolean hasAnyArm() {
            return mainArm != null || offArm != null;
        }
    }

    public record RemoteHandViewRotation(float xDegrees, float yDegrees) {}

    /**
     * Result of one hand-height tick; lastSpectatingPlayer is the value to store and pass back
     * next tick, so a change of followed player can be detected.
     */
    public record SpectatedHandTick(
            @Nullable UUID lastSpectatingPlayer,
            float oMainHandHeight,
            float mainHandHeight,
            float oOffHandHeight,
            float offHandHeight,
            boolean replaceMainItem,
            boolean replaceOffHandItem,
            boolean cancelVanillaTick
    ) {}

    /**
     * When overrideVanilla is false the caller keeps its own result and value is ignored.
     */
    public record BooleanOverride(boolean overrideVanilla, boolean value) {
        /**
         * Shared "leave vanilla alone" instance; its false value is never applied, because
         * applyBooleanOverride checks overrideVanilla first.
         */
        private static final BooleanOverride VANILLA = new BooleanOverride(false, false);
    }

    /**
     * A null spectatedPlayer means normal rendering with partialTick unchanged; a null
     * renderableArms means no restriction, which restrictToRenderableArms passes through as is.
     */
    public record IrisHandRenderPlan(
            @Nullable AbstractClientPlayer spectatedPlayer,
            float partialTick,
            @Nullable Set<InteractionHand> renderableArms
    ) {
        public boolean useSpectatedPlayer() {
            return spectatedPlayer != null;
        }
    }

    /**
     * Reads the held, used and in-use items from the player and defers to the boolean overload;
     * the caller's predicate decides whether each hand's stack counts as a charged crossbow.
     */
    public static HandSelection selectHands(
            AbstractClientPlayer player,
            Predicate<ItemStack> chargedCrossbow
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(chargedCrossbow, "chargedCrossbow");

        ItemStack mainStack = player.getMainHandItem();
        ItemStack offStack = player.getOffhandItem();
        boolean holdingBow = mainStack.is(Items.BOW) || offStack.is(Items.BOW);
        boolean holdingCrossbow = mainStack.is(Items.CROSSBOW) || offStack.is(Items.CROSSBOW);
        boolean usingItem = player.isUsingItem();
        ItemStack useStack = player.getUseItem();
        boolean useItemBowOrCrossbow = useStack.is(Items.BOW) || useStack.is(Items.CROSSBOW);

        return selectHands(
                holdingBow,
                holdingCrossbow,
                usingItem,
                useItemBowOrCrossbow,
                player.getUsedItemHand(),
                chargedCrossbow.test(mainStack),
                chargedCrossbow.test(offStack)
        );
    }

    /**
     * Decision table, in order: no bow or crossbow in either hand gives both arms; using a bow or
     * crossbow shows only the hand that uses it; using any other item in the main hand while the
     * off hand holds a charged crossbow shows only the main hand; otherwise, when idle, a charged
     * crossbow in the main hand shows only that hand. Example: idle with a bow in the off hand and
     * nothing charged gives both arms.
     */
    public static HandSelection selectHands(
            boolean holdingBow,
            boolean holdingCrossbow,
            boolean usingItem,
            boolean useItemBowOrCrossbow,
            InteractionHand usedItemHand,
            boolean mainHandChargedCrossbow,
            boolean offHandChargedCrossbow
    ) {
        if (!holdingBow && !holdingCrossbow) {
            return bothHands();
        }

        if (usingItem) {
            // The item in use is not the bow or crossbow, so only the charged off-hand crossbow
            // case hides an arm; using something in the off hand keeps both.
            if (!useItemBowOrCrossbow) {
                return usedItemHand == InteractionHand.MAIN_HAND && offHandChargedCrossbow
                        ? mainHandOnly()
                        : bothHands();
            }
            return usedItemHand == InteractionHand.MAIN_HAND ? mainHandOnly() : offHandOnly();
        }

        return mainHandChargedCrossbow ? mainHandOnly() : bothHands();
    }

    /**
     * Combines the selection with set membership using AND, so this can only remove arms, never
     * add them; an empty set removes both.
     */
    public static HandSelection restrictToRenderableArms(
            HandSelection selection,
            @Nullable Set<InteractionHand> renderableArms
    ) {
        Objects.requireNonNull(selection, "selection");
        if (renderableArms == null) {
            return selection;
        }
        return new HandSelection(
                selection.renderMainHand() && renderableArms.contains(InteractionHand.MAIN_HAND),
                selection.renderOffHand() && renderableArms.contains(InteractionHand.OFF_HAND)
        );
    }

    /**
     * Hands are drawn unless an editor state exists and lists this player in hideDuringExport; a
     * null editor state always allows them.
     */
    public static boolean shouldRenderHandsForPlayer(@Nullable EditorState editorState, UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return editorState == null || !editorState.hideDuringExport.contains(playerId);
    }

    /**
     * Interpolates view pitch and each hand height by partialTick and builds an ArmRender only for
     * the selected arms. Example: partialTick 0.5, previous main height 0.6, current 1.0 gives a
     * lerp of 0.8 and an equipProgress of 0.2.
     */
    public static ArmRenderPlan armRenderPlan(
            float partialTick,
            float attackAnimation,
            @Nullable InteractionHand swingingHand,
            float previousViewPitch,
            float currentViewPitch,
            float previousMainHandHeight,
            float mainHandHeight,
            float previousOffHandHeight,
            float offHandHeight,
            HandSelection selection
    ) {
        Objects.requireNonNull(selection, "selection");

        // A null swinging hand is treated as the main hand, so the attack animation then goes to
        // the main arm.
        InteractionHand activeSwingingHand = swingingHand == null ? InteractionHand.MAIN_HAND : swingingHand;
        float viewPitch = lerp(partialTick, previousViewPitch, currentViewPitch);

        ArmRender main = null;
        if (selection.renderMainHand()) {
            main = new ArmRender(
                    InteractionHand.MAIN_HAND,
                    activeSwingingHand == InteractionHand.MAIN_HAND ? attackAnimation : 0.0F,
                    1.0F - lerp(partialTick, previousMainHandHeight, mainHandHeight)
            );
        }

        ArmRender off = null;
        if (selection.renderOffHand()) {
            off = new ArmRender(
                    InteractionHand.OFF_HAND,
                    activeSwingingHand == InteractionHand.OFF_HAND ? attackAnimation : 0.0F,
                    1.0F - lerp(partialTick, previousOffHandHeight, offHandHeight)
            );
        }

        return new ArmRenderPlan(viewPitch, main, off);
    }

    /**
     * Takes the gap between view rotation and bob rotation, wraps it into [-180, 180) and scales
     * it by 0.1. Example: viewYRot 350 and yBob 10 give 340, which wraps to -20 and scales to
     * -2.0.
     */
    public static RemoteHandViewRotation remoteHandViewRotation(
            float viewXRot,
            float viewYRot,
            float xBob,
            float yBob
    ) {
        return new RemoteHandViewRotation(
                wrapDegrees(viewXRot - xBob) * 0.1F,
                wrapDegrees(viewYRot - yBob) * 0.1F
        );
    }

    /**
     * Generic pick: the followed player's value when present, else the caller's own.
     */
    public static <T> T spectatedOrOriginal(T original, @Nullable T spectatingPlayer) {
        return spectatingPlayer == null ? original : spectatingPlayer;
    }

    /**
     * Three cases. With no followed player, heights stay put and nothing is replaced or cancelled.
     * When a different player starts being followed, both heights reset to 1 and both items are
     * replaced. Otherwise each hand steps toward a target by at most 0.4 per tick.
     */
    public static SpectatedHandTick spectatedHandTick(
            @Nullable UUID spectatingPlayer,
            @Nullable UUID lastSpectatingPlayer,
            boolean mainItemsMatch,
            boolean offHandItemsMatch,
            float attackStrengthScale,
            float mainHandHeight,
            float offHandHeight
    ) {
        if (spectatingPlayer == null) {
            return new SpectatedHandTick(
                    null,
                    mainHandHeight,
                    mainHandHeight,
                    offHandHeight,
                    offHandHeight,
                    false,
                    false,
                    false
            );
        }

        // A null lastSpectatingPlayer also counts as a change, so the first followed tick always
        // resets.
        if (!spectatingPlayer.equals(lastSpectatingPlayer)) {
            return new SpectatedHandTick(
                    spectatingPlayer,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F,
                    true,
                    true,
                    true
            );
        }

        // The main-hand target is attackStrengthScale cubed when items match, else 0. Example:
        // scale 0.5 gives a target of 0.125; from height 1.0 the step of -0.875 is clamped to
        // -0.4, giving 0.6.
        float mainTarget = mainItemsMatch ? attackStrengthScale * attackStrengthScale * attackStrengthScale : 0.0F;
        float nextMainHeight = advanceHandHeight(mainHandHeight, mainTarget);
        float nextOffHeight = advanceHandHeight(offHandHeight, offHandItemsMatch ? 1.0F : 0.0F);

        // The old height becomes the "previous" value used for interpolation. An item is replaced
        // once it matches, or once the hand has dropped below 0.1, so a swap happens while the arm
        // is lowered.
        return new SpectatedHandTick(
                spectatingPlayer,
                mainHandHeight,
                nextMainHeight,
                offHandHeight,
                nextOffHeight,
                mainItemsMatch || nextMainHeight < 0.1F,
                offHandItemsMatch || nextOffHeight < 0.1F,
                true
        );
    }

    /**
     * The callback runs only when the tick says so, which holds for every result built while a
     * player is followed.
     */
    public static void cancelVanillaTickIfNeeded(SpectatedHandTick update, Runnable cancelVanillaTick) {
        Objects.requireNonNull(update, "update");
        Objects.requireNonNull(cancelVanillaTick, "cancelVanillaTick");
        if (update.cancelVanillaTick()) {
            cancelVanillaTick.run();
        }
    }

    /**
     * With no followed player this defers to vanilla; otherwise it forces translucency on only for
     * a held block that is translucent, and off for everything else.
     */
    public static BooleanOverride irisHandTranslucency(
            boolean spectatingPlayerPresent,
            boolean heldItemIsBlock,
            boolean heldBlockTranslucent
    ) {
        if (!spectatingPlayerPresent) {
            return BooleanOverride.VANILLA;
        }
        boolean translucentBlockHeld = heldItemIsBlock && heldBlockTranslucent;
        return new BooleanOverride(true, translucentBlockHeld);
    }

    /**
     * Looks up the stack in the equipment slot for the hand; for a block item, the caller's
     * predicate tests that block's default state, and any other item forces translucency off.
     */
    public static BooleanOverride irisHandTranslucency(
            @Nullable AbstractClientPlayer spectatingPlayer,
            InteractionHand hand,
            Predicate<BlockState> translucentBlock
    ) {
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(translucentBlock, "translucentBlock");
        if (spectatingPlayer == null) {
            return BooleanOverride.VANILLA;
        }

        ItemStack stack = spectatingPlayer.getItemBySlot(
                hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND
        );
        if (stack.getItem() instanceof BlockItem blockItem) {
            return irisHandTranslucency(
                    true,
                    true,
                    translucentBlock.test(blockItem.getBlock().defaultBlockState())
            );
        }
        return irisHandTranslucency(true, false, false);
    }

    /**
     * The setter is called only for a real override, so VANILLA results leave the caller's return
     * value untouched.
     */
    public static void applyBooleanOverride(BooleanOverride override, Consumer<Boolean> setReturnValue) {
        Objects.requireNonNull(override, "override");
        Objects.requireNonNull(setReturnValue, "setReturnValue");
        if (override.overrideVanilla()) {
            setReturnValue.accept(override.value());
        }
    }

    /**
     * The original supplier is called only when no player is followed; a followed player with
     * unknown mode reports SURVIVAL.
     */
    public static GameType irisPlayerMode(
            boolean spectatingPlayerPresent,
            @Nullable GameType spectatedMode,
            Supplier<GameType> original
    ) {
        Objects.requireNonNull(original, "original");
        if (!spectatingPlayerPresent) {
            return original.get();
        }
        return spectatedMode == null ? GameType.SURVIVAL : spectatedMode;
    }

    /**
     * A followed player without PlayerInfo passes a null mode and so resolves to SURVIVAL.
     */
    public static GameType irisPlayerMode(
            @Nullable AbstractClientPlayer spectatingPlayer,
            Supplier<GameType> original
    ) {
        Objects.requireNonNull(original, "original");
        if (spectatingPlayer == null) {
            return original.get();
        }
        PlayerInfo playerInfo = spectatingPlayer.getPlayerInfo();
        return irisPlayerMode(true, playerInfo == null ? null : playerInfo.getGameMode(), original);
    }

    /**
     * Collects every hand whose translucency matches the pass, so for a stable predicate each hand
     * falls in exactly one of the translucent and opaque sets. Returns a new mutable set.
     */
    public static EnumSet<InteractionHand> irisRenderableArms(
            boolean translucentPass,
            Predicate<InteractionHand> isTranslucent
    ) {
        Objects.requireNonNull(isTranslucent, "isTranslucent");
        EnumSet<InteractionHand> renderableArms = EnumSet.noneOf(InteractionHand.class);
        for (InteractionHand hand : InteractionHand.values()) {
            if (isTranslucent.test(hand) == translucentPass) {
                renderableArms.add(hand);
            }
        }
        return renderableArms;
    }

    /**
     * A frozen entity uses 1.0, so interpolation lands on the current tick's values instead of
     * between ticks.
     */
    public static float frozenPartialTick(boolean entityFrozen, float partialTick) {
        return entityFrozen ? 1.0F : partialTick;
    }

    /**
     * Without a followed player, partialTick is kept and the arms are left unrestricted; with one,
     * both the frozen tick and the per-pass arm set are applied.
     */
    public static IrisHandRenderPlan irisHandRenderPlan(
            @Nullable AbstractClientPlayer spectatingPlayer,
            float partialTick,
            boolean translucentPass,
            Predicate<InteractionHand> isTranslucent,
            Predicate<AbstractClientPlayer> entityFrozen
    ) {
        Objects.requireNonNull(isTranslucent, "isTranslucent");
        Objects.requireNonNull(entityFrozen, "entityFrozen");
        if (spectatingPlayer == null) {
            return new IrisHandRenderPlan(null, partialTick, null);
        }
        return new IrisHandRenderPlan(
                spectatingPlayer,
                frozenPartialTick(entityFrozen.test(spectatingPlayer), partialTick),
                irisRenderableArms(translucentPass, isTranslucent)
        );
    }

    private static HandSelection bothHands() {
        return new HandSelection(true, true);
    }

    private static HandSelection mainHandOnly() {
        return new HandSelection(true, false);
    }

    private static HandSelection offHandOnly() {
        return new HandSelection(false, true);
    }

    /**
     * Moves toward the target by at most 0.4 in either direction, so a full drop from 1 to 0 takes
     * three ticks.
     */
    private static float advanceHandHeight(float current, float target) {
        return current + clamp(target - current, -0.4F, 0.4F);
    }

    /**
     * An amount of 0 gives start and 1 gives end; values outside that range extrapolate.
     */
    private static float lerp(float amount, float start, float end) {
        return start + amount * (end - start);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Java's % keeps the dividend's sign, so the remainder lies in (-360, 360) and the two
     * corrections map it to [-180, 180). Example: -190 stays -190 after %, then becomes 170.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
