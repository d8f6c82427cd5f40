package com.mivefen.flashreplay.mixinconditions.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies the annotated mixin only if the Minecraft version satisfies the given constraints.
 * @param minVersion Minimum Minecraft version (inclusive by default).
 * @param maxVersion Maximum Minecraft version (inclusive by default).
 * @param negate If true, the mixin will be applied if the version does NOT satisfy the constraints.
 * @param minInclusive Whether the minimum version is inclusive (default is true).
 * @param maxInclusive Whether the maximum version is inclusive (default is true).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IfMinecraftVersion {
    /**
     * Lower bound of the range; minInclusive decides whether this exact version passes.
     */
    String minVersion() default "";
    String maxVersion() default "";
    /**
     * Inverts the whole range check, inclusive flags included, so true selects versions outside
     * the range.
     */
    boolean negate() default false;
    boolean minInclusive() default true;
    boolean maxInclusive() default true;
}
