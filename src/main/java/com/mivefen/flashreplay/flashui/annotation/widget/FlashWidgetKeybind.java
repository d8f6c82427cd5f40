/*
 * Runtime field annotation that the binder turns into a KEYBIND control.
 */
package com.mivefen.flashreplay.flashui.annotation.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Renders a keybind property.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashWidgetKeybind {
    // Binding throws if this is true on a field holding a KeyMapping.
    boolean allowModifiers() default false;
}
