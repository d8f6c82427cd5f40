package com.mivefen.flashreplay.mixin.client;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.client.ReplayClientPlayerPolicy;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replay players keep a tab-list entry even when the recording has none for them, and show the
 * skins the editor gives them.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class MixinAbstractClientPlayer {
	@Shadow
	@Nullable
	private PlayerInfo playerInfo;

	@Shadow
	@Nullable
	public abstract PlayerInfo getPlayerInfo();

	/**
	 * The player info built for a profile skin override, reused while the override stays.
	 */
	@Unique
	@Nullable
	private PlayerInfo flashReplay$skinOverrideInfo = null;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void flashReplay$warmPlayerInfo(CallbackInfo ci) {
		ReplayClientPlayerPolicy.warmPlayerInfoIfNeeded(FlashReplay.isInReplay(),
				Minecraft.getInstance().getConnection() != null, this::getPlayerInfo);
	}

	@Inject(method = "getPlayerInfo", at = @At("RETURN"), cancellable = true)
	private void flashReplay$fallbackPlayerInfo(CallbackInfoReturnable<PlayerInfo> cir) {
		PlayerInfo current = cir.getReturnValue();
		if (current != null) {
			return;
		}
		AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
		ReplayClientPlayerPolicy.applyFallbackPlayerInfo(
				current,
				ReplayClientPlayerPolicy.createReplayFallbackInfo(FlashReplay.isInReplay(), self.getGameProfile()).orElse(null),
				fallback -> {
					this.playerInfo = fallback;
					cir.setReturnValue(fallback);
				}
		);
	}

	/**
	 * A skin file override wins over a profile override; whatever is left without a body texture
	 * falls back to the player info's or the default skin. An actor file cape then replaces the
	 * skin's cape, so the vanilla cape layer draws it.
	 */
	@Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
	private void flashReplay$skinOverride(CallbackInfoReturnable<PlayerSkin> cir) {
		UUID playerId = ((AbstractClientPlayer) (Object) this).getUUID();
		EditorState editorState = EditorStateManager.getCurrent();
		if (!ReplayClientPlayerPolicy.applyFileSkinOverride(editorState, playerId, cir::setReturnValue)) {
			ReplayClientPlayerPolicy.applyProfileSkinOverride(editorState, playerId, flashReplay$skinOverrideInfo,
					info -> flashReplay$skinOverrideInfo = info, cir::setReturnValue);
		}
		ReplayClientPlayerPolicy.applyNullSkinTextureGuard(cir.getReturnValue(), this::getPlayerInfo, playerId, cir::setReturnValue);
		ReplayVisualRenderPolicy.capeTextureOverride(editorState, playerId).ifPresent(capeFile ->
				capeFile.getTextureLocation().ifPresent(cape -> {
					PlayerSkin skin = cir.getReturnValue();
					cir.setReturnValue(new PlayerSkin(skin.body(),
							new ClientAsset.DownloadedTexture(cape, Path.of(capeFile.pathToSkin()).toUri().toString()),
							skin.elytra(), skin.model(), skin.secure()));
				}));
	}
}
