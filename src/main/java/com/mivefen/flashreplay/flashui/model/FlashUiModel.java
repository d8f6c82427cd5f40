package com.mivefen.flashreplay.flashui.model;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * The immutable root of a FlashUI definition.
 */
public record FlashUiModel(FlashUiCategory root) {
	public FlashUiModel {
		Objects.requireNonNull(root, "root");
	}

	/**
	 * Same order as the root category: each category's own controls come before those of its
	 * children.
	 */
	public Stream<FlashUiControl> controlsDepthFirst() {
		return this.root.controlsDepthFirst();
	}
}
