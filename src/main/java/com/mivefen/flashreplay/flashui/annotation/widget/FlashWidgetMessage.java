package com.mivefen.flashreplay.flashui.annotation.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renders a Component or String field as a message; a null value renders as an empty message.
 * Does not need a FlashOption annotation and cannot be combined with another widget annotation.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashWidgetMessage {
    // Both values go unchanged into the control's FlashUiMessageLayout; binding does no clamping.
    int maxRows() default 1;
    boolean centered() default true;
}
