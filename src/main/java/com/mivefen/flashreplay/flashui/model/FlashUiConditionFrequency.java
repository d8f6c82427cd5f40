/*
 * Lists the three frequency values a FlashUiCondition can carry.
 */
package com.mivefen.flashreplay.flashui.model;

public enum FlashUiConditionFrequency {
	ONCE,
	WHEN_CATEGORY_OPENED,
	EVERY_TICK
}
