/*
 * Adapts a Minecraft KeyMapping to the FlashUiKeybindBinding interface so a settings UI can
 * rebind, unbind, revert or reset it. The key held when the binding is constructed becomes the
 * baseline for change detection and revert. Every write goes through setKey, which updates the
 * mapping, rebuilds the global key lookup and then runs the options saver. Conflicts are checked
 * against the mapping list, which the supplier provides fresh on each call.
 */
package com.mivefen.flashreplay.flashui.bind;

import com.mivefen.flashreplay.flashui.keybind.FlashUiInputType;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeyModifiers;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeybindBinding;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class KeyMappingFlashUiKeybindBinding implements FlashUiKeybindBinding {
	private final KeyMapping keyMapping;
	private final Supplier<List<KeyMapping>> keyMappings;
	/**
	 * Key bound at the moment the constructor ran, not the saved default; isChangedFromOpened and
	 * revertToOpened compare against it.
	 */
	private final InputConstants.Key openedKey;
	private final Runnable optionsSaver;

	KeyMappingFlashUiKeybindBinding(KeyMapping keyMapping, Supplier<List<KeyMapping>> keyMappings) {
		// By default every key change saves the game options.
		this(keyMapping, keyMappings, KeyMappingFlashUiKeybindBinding::persistOptions);
	}

	KeyMappingFlashUiKeybindBinding(
		KeyMapping keyMapping,
		Supplier<List<KeyMapping>> keyMappings,
		Runnable optionsSaver
	) {
		this.keyMapping = Objects.requireNonNull(keyMapping, "keyMapping");
		this.keyMappings = Objects.requireNonNull(keyMappings, "keyMappings");
		this.openedKey = keyMapping.getKey();
		this.optionsSaver = Objects.requireNonNull(optionsSaver, "optionsSaver");
	}

	@Override
	public Component keyMessage() {
		return keyMapping.getTranslatedKeyMessage();
	}

	@Override
	public void setInput(FlashUiInputType inputType, int value, FlashUiKeyModifiers modifiers) {
		setKey(toInputKey(inputType, value));
	}

	@Override
	public void setUnbound() {
		setKey(InputConstants.UNKNOWN);
	}

	@Override
	public Collection<Component> conflicts() {
		// An unbound mapping reports no conflicts, so unbound entries never flag each other.
		if (keyMapping.isUnbound()) {
			return List.of();
		}
		List<Component> conflicts = new ArrayList<>();
		for (KeyMapping other : keyMappings.get()) {
			// The identity check skips this mapping itself, and same compares the bound keys; each
			// conflicting mapping's name is used as a translation key.
			if (other != keyMapping && keyMapping.same(other)) {
				conflicts.add(Component.translatable(other.getName()));
			}
		}
		return conflicts;
	}

	@Override
	public boolean isChangedFromOpened() {
		return !Objects.equals(openedKey, keyMapping.getKey());
	}

	@Override
	public void revertToOpened() {
		setKey(openedKey);
	}

	@Override
	public void resetToDefault() {
		setKey(keyMapping.getDefaultKey());
	}

	private static void persistOptions() {
		Minecraft minecraft = Minecraft.getInstance();
		// Skips saving when the client or its options have not been created yet.
		if (minecraft != null && minecraft.options != null) {
			minecraft.options.save();
		}
	}

	private void setKey(InputConstants.Key key) {
		keyMapping.setKey(key);
		// resetMapping rebuilds the key-to-mapping lookup so the new key takes effect at once, and
		// saving comes after so the stored options match it.
		KeyMapping.resetMapping();
		optionsSaver.run();
	}

	private InputConstants.Key toInputKey(FlashUiInputType inputType, int value) {
		return switch (inputType) {
			case KEYSYM -> InputConstants.Type.KEYSYM.getOrCreate(value);
			case SCANCODE -> InputConstants.Type.SCANCODE.getOrCreate(value);
			case MOUSE -> InputConstants.Type.MOUSE.getOrCreate(value);
		};
	}
}
