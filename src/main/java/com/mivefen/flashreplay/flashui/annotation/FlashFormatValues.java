/*
 * Attaches a formatting string to a field's values; unlike the category and option annotations,
 * translate is off by default.
 */
package com.mivefen.flashreplay.flashui.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FlashFormatValues {
	String formattingString();
	boolean translate() default false;
}
