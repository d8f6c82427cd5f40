package com.mivefen.flashreplay.flashui.model;

/**
 * Controls how a numeric binding value is presented without changing the value
 * type exposed to {@link com.mivefen.flashreplay.flashui.edit.FlashUiControlEditor}.
 */
public record FlashUiValueFormat(String formattingString, boolean translate) {}
