/*
 * Names the three frequencies that the condition annotations accept; those annotations default to
 * ONCE.
 */
package com.mivefen.flashreplay.flashui.annotation;

public enum FlashDynamicFrequency {
	ONCE,
	WHEN_CATEGORY_OPENED,
	EVERY_TICK
}
