package com.mivefen.flashreplay.mixinconditions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies the annotated mixin depending on whether the game runs in a dev environment.
 * @param negate If true, the condition is inverted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IfDevEnvironment {
    /**
     * With the default false the mixin applies only in a dev environment; true applies it only
     * outside one.
     */
    boolean negate() default false;
}
