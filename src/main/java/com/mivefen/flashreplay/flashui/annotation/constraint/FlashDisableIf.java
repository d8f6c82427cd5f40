/*
 * Names, as a string, the function that decides whether a field is disabled, with a check
 * frequency defaulting to ONCE; the enable, hide and show annotations share this shape.
 */
package com.mivefen.flashreplay.flashui.annotation.constraint;

import com.mivefen.flashreplay.flashui.annotation.FlashDynamicFrequency;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashDisableIf {
	String function();
	FlashDynamicFrequency frequency() default FlashDynamicFrequency.ONCE;
}
