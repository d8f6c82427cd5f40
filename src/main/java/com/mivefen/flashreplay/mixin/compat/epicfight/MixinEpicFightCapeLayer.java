/*
 * Lets a per-actor file cape from the current editor state replace Epic Fight's cape handling in
 * its patched cape layer. Both wrappers look up the same override by the player's UUID. The first
 * turns off Epic Fight's cosmetics branch when an override exists. The second swaps the override's
 * texture in for the skin's cape texture. @Pseudo with a string target lets the class be absent.
 */
package com.mivefen.flashreplay.mixin.compat.epicfight;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FilePlayerSkin;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@IfModLoaded("epicfight")
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.patched.layer.PatchedCapeLayer", remap = false)
public abstract class MixinEpicFightCapeLayer {

    /**
     * This is the full descriptor of the one renderLayer overload that both wrappers hook. With
     * require = 0, a changed signature disables both of them silently.
     */
    private static final String RENDER_LAYER = "renderLayer(Lyesman/epicfight/client/world/capabilites/entitypatch/player/AbstractClientPlayerPatch;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/entity/layers/CapeLayer;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I[Lyesman/epicfight/api/utils/math/OpenMatrix4f;FFFF)V";

    @WrapOperation(
            method = RENDER_LAYER,
            at = @At(value = "FIELD", target = "Lyesman/epicfight/config/ClientConfig;enableCosmetics:Z"),
            require = 0
    )
    private boolean flashReplay$useVanillaCapeLayerForActorFileCape(
            Operation<Boolean> original,
            @Local(argsOnly = true) AbstractClientPlayer player
    ) {
        // The config read still runs. The cosmetics branch is taken only when it is enabled and no
        // override exists: config true with an override gives false, and config true without one
        // gives true.
        boolean epicFightCosmeticsEnabled = original.call();
        boolean actorFileCapeOverridePresent = ReplayVisualRenderPolicy.capeTextureOverride(
                EditorStateManager.getCurrent(),
                player.getUUID()
        ).isPresent();
        return epicFightCosmeticsEnabled && !actorFileCapeOverridePresent;
    }

    @WrapOperation(
            method = RENDER_LAYER,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/PlayerSkin;capeTexture()Lnet/minecraft/resources/Identifier;"),
            require = 0
    )
    private Identifier flashReplay$actorFileCapeForEpicFightGuard(
            PlayerSkin skin,
            Operation<Identifier> original,
            @Local(argsOnly = true) AbstractClientPlayer player
    ) {
        // The original getter always runs. The vanilla cape is kept when there is no override, and
        // also when the override exists but getTextureLocation yields nothing.
        Identifier vanillaCape = original.call(skin);
        return ReplayVisualRenderPolicy.capeTextureOverride(
                        EditorStateManager.getCurrent(),
                        player.getUUID()
                )
                .flatMap(FilePlayerSkin::getTextureLocation)
                .orElse(vanillaCape);
    }
}
