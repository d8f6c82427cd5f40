/*
 * One selectable option pairing an id and a display title with a value; all three must be
 * non-null.
 */
package com.mivefen.flashreplay.flashui.model;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record FlashUiChoice(String id, Component title, Object value) {
	public FlashUiChoice {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(title, "title");
		Objects.requireNonNull(value, "value");
	}
}
