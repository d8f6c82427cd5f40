/*
 * Describes one immutable setting: id, text, icon, kind, an optional value binding, numeric range,
 * choices, hide and disable conditions, and optional display hints. Both shorter constructors pass
 * a blank icon, and the compact constructor replaces any blank icon with the kind's fallback, so a
 * constructed control never has a blank icon. The message factory builds a MESSAGE control with no
 * binding, range or choices.
 */
package com.mivefen.flashreplay.flashui.model;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable setting control. Most widget state is provided through {@link FlashUiValueBinding}.
 */
public record FlashUiControl(
		String id,
		Component title,
		@Nullable Component description,
		String icon,
		FlashUiControlKind kind,
		@Nullable FlashUiValueBinding binding,
		@Nullable FlashUiRange range,
		List<FlashUiChoice> choices,
		boolean searchable,
		@Nullable FlashUiCondition hiddenWhen,
		@Nullable FlashUiCondition disabledWhen,
		@Nullable FlashUiValueFormat valueFormat,
		@Nullable FlashUiMessageLayout messageLayout) {
	public FlashUiControl(
			final String id,
			final Component title,
			final @Nullable Component description,
			final FlashUiControlKind kind,
			final @Nullable FlashUiValueBinding binding,
			final @Nullable FlashUiRange range,
			final List<FlashUiChoice> choices,
			final boolean searchable,
			final @Nullable FlashUiCondition hiddenWhen,
			final @Nullable FlashUiCondition disabledWhen,
			final @Nullable FlashUiValueFormat valueFormat,
			final @Nullable FlashUiMessageLayout messageLayout) {
		// The blank icon makes the compact constructor pick the kind's fallback icon.
		this(
				id,
				title,
				description,
				"",
				kind,
				binding,
				range,
				choices,
				searchable,
				hiddenWhen,
				disabledWhen,
				valueFormat,
				messageLayout);
	}

	public FlashUiControl(
			final String id,
			final Component title,
			final @Nullable Component description,
			final FlashUiControlKind kind,
			final @Nullable FlashUiValueBinding binding,
			final @Nullable FlashUiRange range,
			final List<FlashUiChoice> choices,
			final boolean searchable,
			final @Nullable FlashUiCondition hiddenWhen,
			final @Nullable FlashUiCondition disabledWhen) {
		// Delegates with null valueFormat and messageLayout, so neither display hint is set.
		this(
				id,
				title,
				description,
				kind,
				binding,
				range,
				choices,
				searchable,
				hiddenWhen,
				disabledWhen,
				null,
				null);
	}

	public FlashUiControl {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(title, "title");
		Objects.requireNonNull(icon, "icon");
		Objects.requireNonNull(kind, "kind");
		// Example: a TOGGLE built with an icon of "" or "   " ends up with "toggle_on".
		icon = icon.isBlank() ? fallbackIcon(kind) : icon;
		// List.copyOf takes an unmodifiable snapshot and throws on a null list or a null element,
		// unlike the nullable components.
		choices = List.copyOf(choices);
	}

	/**
	 * Passes the MESSAGE fallback icon explicitly, along with an empty, non-searchable choice
	 * list.
	 */
	public static FlashUiControl message(final String id, final Component title, final @Nullable Component description) {
		return new FlashUiControl(
				id,
				title,
				description,
				fallbackIcon(FlashUiControlKind.MESSAGE),
				FlashUiControlKind.MESSAGE,
				null,
				null,
				java.util.List.of(),
				false,
				null,
				null,
				null,
				null);
	}

	public static String fallbackIcon(final FlashUiControlKind kind) {
		// The switch expression must cover every enum constant, so adding a kind breaks
		// compilation until it gets a case here; a null kind throws before the switch runs.
		return switch (Objects.requireNonNull(kind, "kind")) {
			case TOGGLE -> "toggle_on";
			case ACTION -> "play_arrow";
			case INT_SLIDER, FLOAT_SLIDER -> "tune";
			case SELECT -> "arrow_drop_down";
			case TEXT, TEXT_AREA -> "text_fields";
			case KEYBIND -> "keyboard";
			case MESSAGE -> "info";
			case CUSTOM -> "extension";
		};
	}

	public @Nullable Component description() {
		return this.description;
	}

	@Override
	public @Nullable FlashUiValueBinding binding() {
		return this.binding;
	}

	@Override
	public @Nullable FlashUiRange range() {
		return this.range;
	}

	@Override
	public @Nullable FlashUiCondition hiddenWhen() {
		return this.hiddenWhen;
	}

	@Override
	public @Nullable FlashUiCondition disabledWhen() {
		return this.disabledWhen;
	}

	@Override
	public @Nullable FlashUiValueFormat valueFormat() {
		return this.valueFormat;
	}

	@Override
	public @Nullable FlashUiMessageLayout messageLayout() {
		return this.messageLayout;
	}
}
