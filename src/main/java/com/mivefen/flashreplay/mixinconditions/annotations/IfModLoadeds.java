/*
 * Groups several IfModLoaded annotations on one type; runtime retention lets them be read
 * reflectively together.
 */
package com.mivefen.flashreplay.mixinconditions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IfModLoadeds {
    IfModLoaded[] value();
}
