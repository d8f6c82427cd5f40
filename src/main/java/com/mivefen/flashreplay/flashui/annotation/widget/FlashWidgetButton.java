package com.mivefen.flashreplay.flashui.annotation.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renders a boolean as a toggle button, an enum as a choice button and any other type as an action button.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashWidgetButton {
}
