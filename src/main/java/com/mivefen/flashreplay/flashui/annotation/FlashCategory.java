/*
 * Marks a field as a config category with a required name and an optional description and icon,
 * each defaulting to empty; translate is on unless set to false.
 */
package com.mivefen.flashreplay.flashui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashCategory {
	String name();
	String description() default "";
	String icon() default "";
	boolean translate() default true;
}
