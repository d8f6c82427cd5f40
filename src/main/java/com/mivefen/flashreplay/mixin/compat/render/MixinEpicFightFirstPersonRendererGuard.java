/*
 * Guards three RenderType factory calls inside EpicFight's FirstPersonRenderer.render. Each
 * ModifyArg passes a non-null texture through unchanged and swaps a null one for the texture
 * chosen by substitute. substitute first tries the local player's skin body texture from the
 * connection's PlayerInfo. If that fails it uses DefaultPlayerSkin for the player's UUID, and if
 * anything throws it uses DefaultPlayerSkin for a fixed UUID of two zero longs. require = 0 lets
 * the mixin apply even when a call site is absent.
 */
package com.mivefen.flashreplay.mixin.compat.render;

import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Replaces a null texture Identifier passed to RenderType.entity* inside
 * EpicFight's FirstPersonRenderer.render with the local player's skin (or a
 * default skin) so rendering continues.
 */
@IfModLoaded("epicfight")
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.FirstPersonRenderer", remap = false)
public abstract class MixinEpicFightFirstPersonRendererGuard {

    private static final org.slf4j.Logger LOG =
            org.slf4j.LoggerFactory.getLogger("flashreplay/ef-fp-guard");
    /**
     * Set after the first substitution and shared by all three call sites, so only the first null
     * texture is logged, whichever site it came from.
     */
    private static volatile boolean LOGGED_ONCE = false;

    /**
     * index = 0 selects the Identifier argument, which is the only parameter of these RenderType
     * factories.
     */
    @org.spongepowered.asm.mixin.injection.ModifyArg(
            method = "render",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/RenderType;"
                            + "entityCutoutNoCull(Lnet/minecraft/resources/Identifier;)"
                            + "Lnet/minecraft/client/renderer/RenderType;"),
            index = 0, remap = false, require = 0)
    private net.minecraft.resources.Identifier flashReplay$nonNullCutoutNoCull(
            net.minecraft.resources.Identifier tex) {
        // The site name is used only in the one-time log message.
        return tex != null ? tex : substitute("entityCutoutNoCull");
    }

    @org.spongepowered.asm.mixin.injection.ModifyArg(
            method = "render",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/RenderType;"
                            + "entitySolid(Lnet/minecraft/resources/Identifier;)"
                            + "Lnet/minecraft/client/renderer/RenderType;"),
            index = 0, remap = false, require = 0)
    private net.minecraft.resources.Identifier flashReplay$nonNullSolid(
            net.minecraft.resources.Identifier tex) {
        return tex != null ? tex : substitute("entitySolid");
    }

    @org.spongepowered.asm.mixin.injection.ModifyArg(
            method = "render",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/RenderType;"
                            + "entityTranslucent(Lnet/minecraft/resources/Identifier;)"
                            + "Lnet/minecraft/client/renderer/RenderType;"),
            index = 0, remap = false, require = 0)
    private net.minecraft.resources.Identifier flashReplay$nonNullTranslucent(
            net.minecraft.resources.Identifier tex) {
        return tex != null ? tex : substitute("entityTranslucent");
    }

    /** Returns the local player's skin texture as resolved in vanilla's
     *  PlayerInfo cache.
     *
     *  Falls back to DefaultPlayerSkin if PlayerInfo or its skin isn't
     *  available, or if anything fails. Logs only the first substitution. */
    private static net.minecraft.resources.Identifier substitute(String site) {
        // Stays null until a skin path is found, and that null state triggers the default-skin
        // fallback below.
        net.minecraft.resources.Identifier replacement = null;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.player.LocalPlayer player = mc.player;
            // Without a local player, a fixed UUID of two zero longs is used and the PlayerInfo
            // lookup is skipped.
            java.util.UUID uuid = player != null ? player.getUUID()
                    : new java.util.UUID(0L, 0L);
            net.minecraft.client.multiplayer.ClientPacketListener conn = mc.getConnection();
            // Both a connection and a player are required. For example, with no connection,
            // replacement stays null and the default skin for the player's UUID is chosen.
            if (conn != null && player != null) {
                net.minecraft.client.multiplayer.PlayerInfo pi = conn.getPlayerInfo(uuid);
                if (pi != null) {
                    net.minecraft.world.entity.player.PlayerSkin skin = pi.getSkin();
                    if (skin != null) {
                        replacement = skin.body().texturePath();
                    }
                }
            }
            // Reached when the connection, player, PlayerInfo or skin is missing.
            if (replacement == null) {
                // Fallback: deterministic default skin for the uuid.
                replacement = net.minecraft.client.resources.DefaultPlayerSkin
                        .get(uuid).body().texturePath();
            }
        } catch (Throwable t) {
            // Any exception or error thrown in the lookup above ends up here and uses the fixed
            // zero-long UUID, whichever player is local.
            replacement = net.minecraft.client.resources.DefaultPlayerSkin
                    .get(new java.util.UUID(0L, 0L)).body().texturePath();
        }
        // The warning comes after the replacement is chosen, so it is logged whether the texture
        // came from PlayerInfo or from a fallback.
        if (!LOGGED_ONCE) {
            LOG.warn("EpicFight FirstPersonRenderer.render received null Identifier "
                    + "for {} (skin-swap/morph race during morph or skin resolve). "
                    + "Substituted with player's real Mojang skin (or "
                    + "DefaultPlayerSkin). Subsequent occurrences will be silent.", site);
            LOGGED_ONCE = true;
        }
        return replacement;
    }
}
