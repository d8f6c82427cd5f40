/*
 * Gives an int field's min, max and step, with clamp bounds defaulting to the full int range and a
 * clamp step of 1; unlike the float range, both steps are ints.
 */
package com.mivefen.flashreplay.flashui.annotation.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashIntRange {
	int min();
	int max();
	int step() default 1;
	int clampMin() default Integer.MIN_VALUE;
	int clampMax() default Integer.MAX_VALUE;
	int clampStep() default 1;
}
