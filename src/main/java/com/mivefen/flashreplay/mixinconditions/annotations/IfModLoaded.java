package com.mivefen.flashreplay.mixinconditions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies the annotated mixin only if the given mod is loaded, within the version bounds when they
 * are given. The id and every alias share the same bounds; the first match counts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(IfModLoadeds.class)
public @interface IfModLoaded {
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
