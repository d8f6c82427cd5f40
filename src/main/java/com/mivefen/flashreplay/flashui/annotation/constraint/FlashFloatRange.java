/*
 * Gives a float field's min and max, a step held as a string that defaults to 0.01, and clamp
 * bounds that default to the full float range.
 */
package com.mivefen.flashreplay.flashui.annotation.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashFloatRange {
	float min();
	float max();
	String step() default "0.01";
	/**
	 * The default is -Float.MAX_VALUE, not Float.MIN_VALUE, because the latter is the smallest
	 * positive float, not the lowest one.
	 */
	float clampMin() default -Float.MAX_VALUE;
	float clampMax() default Float.MAX_VALUE;
	String clampStep() default "0";
}
