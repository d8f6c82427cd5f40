/*
 * The ten control kinds; they choose fallback icons and widgets.
 */
package com.mivefen.flashreplay.flashui.model;

public enum FlashUiControlKind {
	TOGGLE,
	ACTION,
	INT_SLIDER,
	FLOAT_SLIDER,
	SELECT,
	TEXT,
	TEXT_AREA,
	KEYBIND,
	MESSAGE,
	CUSTOM
}
