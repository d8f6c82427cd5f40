package com.mivefen.flashreplay.mixinconditions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies the annotated mixin only if neither the given mod nor any alias is loaded within the
 * version bounds; with no bounds, any loaded version blocks it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(IfModAbsents.class)
public @interface IfModAbsent {
    String value();
    String[] aliases() default {};
    /**
     * Blank means no lower bound.
     */
    String minVersion() default "";
    String maxVersion() default "";
    boolean minInclusive() default true;
    boolean maxInclusive() default true;
}
