package com.mivefen.flashreplay.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ItemInHandRendererExt;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mivefen.flashreplay.playback.ReplayHandRenderPolicy;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Iris / Oculus draw the first-person hands in their own {@code HandRenderer} while a shaderpack is
 * in use, so the vanilla hand hooks never see those frames. When the replay camera spectates
 * another player, this refinement draws that player's hands instead of the local player's: the
 * game-mode and translucency checks answer for the spectated player, and the solid and translucent
 * passes each draw the spectated player's arms that belong to them.
 *
 * <p>Its {@code @Shadow} into HandRenderer fails to apply on some Oculus builds, so
 * ConditionalMixinGate skips it with iris/oculus present unless
 * {@code -Dflashreplay.irishands.forceEnable=true}.
 */
@IfModLoaded("iris")
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pathways.HandRenderer", remap = false)
public abstract class MixinIrisHandRenderer {

    @Shadow
    public abstract boolean isHandTranslucent(InteractionHand hand);

    /** A translucent block held by the spectated player decides, not the local player's item. */
    @Inject(method = "isHandTranslucent", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void flashReplay$spectatedHandTranslucency(
        final InteractionHand hand,
        final CallbackInfoReturnable<Boolean> callback) {
        ReplayHandRenderPolicy.applyBooleanOverride(
            ReplayHandRenderPolicy.irisHandTranslucency(
                FlashReplay.getSpectatedPlayer(),
                hand,
                state -> ItemBlockRenderTypes.getChunkRenderType(state) == ChunkSectionLayer.TRANSLUCENT),
            callback::setReturnValue);
    }

    /** The spectator-mode check that hides the hands reads the spectated player's game mode. */
    @WrapOperation(
        method = "canRender",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;getPlayerMode()Lnet/minecraft/world/level/GameType;"),
        require = 0,
        remap = false)
    private GameType flashReplay$spectatedPlayerMode(final MultiPlayerGameMode gameMode, final Operation<GameType> original) {
        return ReplayHandRenderPolicy.irisPlayerMode(FlashReplay.getSpectatedPlayer(), () -> original.call(gameMode));
    }

    @WrapOperation(
        method = "renderSolid",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderHandsWithItems"),
        require = 0,
        remap = false)
    private void flashReplay$solidPassHands(
        final ItemInHandRenderer renderer, final float partialTick, final PoseStack poseStack,
        final SubmitNodeCollector submitNodeCollector, final LocalPlayer player, final int packedLight,
        final Operation<Void> original) {
        flashReplay$renderHands(false, renderer, partialTick, poseStack, submitNodeCollector, player, packedLight, original);
    }

    @WrapOperation(
        method = "renderTranslucent",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderHandsWithItems"),
        require = 0,
        remap = false)
    private void flashReplay$translucentPassHands(
        final ItemInHandRenderer renderer, final float partialTick, final PoseStack poseStack,
        final SubmitNodeCollector submitNodeCollector, final LocalPlayer player, final int packedLight,
        final Operation<Void> original) {
        flashReplay$renderHands(true, renderer, partialTick, poseStack, submitNodeCollector, player, packedLight, original);
    }

    /**
     * Without a spectated player Iris draws as it would. Otherwise the spectated player's hands are
     * drawn at its frozen partial tick, limited to the arms of this pass.
     */
    @Unique
    private void flashReplay$renderHands(
        final boolean translucentPass, final ItemInHandRenderer renderer, final float partialTick,
        final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector, final LocalPlayer player,
        final int packedLight, final Operation<Void> original) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ReplayHandRenderPolicy.IrisHandRenderPlan plan = ReplayHandRenderPolicy.irisHandRenderPlan(
            FlashReplay.getSpectatedPlayer(),
            partialTick,
            translucentPass,
            this::isHandTranslucent,
            spectated -> minecraft.level != null && minecraft.level.tickRateManager().isEntityFrozen(spectated));
        if (!plan.useSpectatedPlayer()) {
            original.call(renderer, partialTick, poseStack, submitNodeCollector, player, packedLight);
            return;
        }
        ((ItemInHandRendererExt) renderer).flashReplay$renderHandsWithItems(
            plan.partialTick(), poseStack, submitNodeCollector, plan.spectatedPlayer(), packedLight, plan.renderableArms());
    }
}
