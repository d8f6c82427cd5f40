package com.mivefen.flashreplay.mixin.editor;

import com.mivefen.flashreplay.editor.ui.ReplayUI;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The editor follows the game's language: once the language resources are reloaded, its fonts
 * are rebuilt for the new language.
 */
@Mixin(targets = "net.minecraft.client.resources.language.LanguageManager")
public abstract class MixinLanguageManager {
	@Shadow
	public abstract String getSelected();

	@Inject(method = "onResourceManagerReload", at = @At("RETURN"))
	private void flashReplay$languageChanged(CallbackInfo ci) {
		String languageCode = getSelected();
		ReplayUI.setLanguageCode(languageCode);
		if (ReplayUI.isInitialized()) {
			ReplayUI.onLanguageChanged(languageCode);
		}
	}
}
