/*
 * Pairs a boolean check with a frequency; both must be non-null, and evaluate runs the supplier
 * again on every call.
 */
package com.mivefen.flashreplay.flashui.model;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public record FlashUiCondition(BooleanSupplier condition, FlashUiConditionFrequency frequency) {
	public FlashUiCondition {
		Objects.requireNonNull(condition, "condition");
		Objects.requireNonNull(frequency, "frequency");
	}

	public boolean evaluate() {
		return this.condition.getAsBoolean();
	}
}
