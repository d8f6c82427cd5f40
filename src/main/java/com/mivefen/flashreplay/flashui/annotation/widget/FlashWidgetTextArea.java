/*
 * Runtime field annotation that the binder turns into a TEXT_AREA control; it only applies to
 * fields, and height and characterLimit are passed on as plain values.
 */
package com.mivefen.flashreplay.flashui.annotation.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renders a string as a text area.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashWidgetTextArea {
    int height() default 80;
    int characterLimit() default Integer.MAX_VALUE;
}
