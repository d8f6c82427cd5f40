package com.mivefen.flashreplay.mixin.editor;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.preferences.ImGuiPreferencesSurface;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keyboard events reach the game only when the editor does not take them: a Preferences keybind
 * capture first, then text typed for an editor field, then whatever ImGui wants.
 */
@Mixin(KeyboardHandler.class)
public abstract class MixinKeyboardHandler {
	@Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
	private void flashReplay$routeKeyPress(long window, int action, KeyEvent event, CallbackInfo ci) {
		if (ImGuiPreferencesSurface.captureKeyInput(event.key(), event.scancode(), action, event.modifiers())) {
			ci.cancel();
			return;
		}
		// Backspace for an editor text field is queued on press and repeat only.
		if (event.key() == GLFW.GLFW_KEY_BACKSPACE && action != GLFW.GLFW_RELEASE
				&& ImGuiHelper.getWantsSpecialInput() && ImGuiHelper.backspaceInput(event.modifiers())) {
			ci.cancel();
			return;
		}
		if (ReplayUI.shouldCaptureInput(false)) {
			ci.cancel();
		}
	}

	@Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
	private void flashReplay$routeCharTyped(long window, CharacterEvent event, CallbackInfo ci) {
		if (ImGuiHelper.getWantsSpecialInput()) {
			for (char c : Character.toChars(event.codepoint())) {
				ImGuiHelper.addInputCharacter(c);
			}
			ci.cancel();
			return;
		}
		if (ReplayUI.shouldCaptureInput(false)) {
			ci.cancel();
		}
	}
}
