/*
 * Marks a field as a config option with a required title, an optional description and icon that
 * default to empty, and translate on by default.
 */
package com.mivefen.flashreplay.flashui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashOption {
	String title();
	String description() default "";
	String icon() default "";
	boolean translate() default true;
}
