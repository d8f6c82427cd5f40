/*
 * Decides whether one mixin-class annotation, read as an ASM AnnotationNode, passes against a
 * ModEnvironment. Container annotations recurse over their nested entries and pass only if every
 * entry passes. Mod-loaded and mod-absent checks try the primary id, then the aliases, against a
 * shared optional version range. Dev-environment and Minecraft-version checks can be negated.
 * Values come straight from the node's raw key/value list, with a default for any absent key.
 */
package com.mivefen.flashreplay.mixinconditions;

import com.mivefen.flashreplay.mixinconditions.annotations.IfDevEnvironment;
import com.mivefen.flashreplay.mixinconditions.annotations.IfMinecraftVersion;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModAbsent;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModAbsents;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoadeds;

import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;

/**
 * Reads the custom flashreplay mixin conditions directly from a mixin class's visible ASM
 * annotations.
 */
public final class ConditionAnnotationReader {

    /**
     * These are ASM type descriptors, the same form stored in AnnotationNode.desc, so plain string
     * equality identifies each annotation.
     */
    private static final String IF_MOD_LOADED = Type.getDescriptor(IfModLoaded.class);
    private static final String IF_MOD_LOADEDS = Type.getDescriptor(IfModLoadeds.class);
    private static final String IF_MOD_ABSENT = Type.getDescriptor(IfModAbsent.class);
    private static final String IF_MOD_ABSENTS = Type.getDescriptor(IfModAbsents.class);
    private static final String IF_DEV_ENVIRONMENT = Type.getDescriptor(IfDevEnvironment.class);
    private static final String IF_MINECRAFT_VERSION = Type.getDescriptor(IfMinecraftVersion.class);

    private ConditionAnnotationReader() {}

    public static boolean passes(AnnotationNode annotation, ModEnvironment environment) {
        // Nested entries are joined with AND, and an empty container passes.
        if (IF_MOD_LOADEDS.equals(annotation.desc) || IF_MOD_ABSENTS.equals(annotation.desc)) {
            for (AnnotationNode nested : annotationList(annotation, "value")) {
                if (!passes(nested, environment)) {
                    return false;
                }
            }
            return true;
        }

        if (IF_MOD_LOADED.equals(annotation.desc)) {
            return modLoaded(annotation, environment);
        }
        if (IF_MOD_ABSENT.equals(annotation.desc)) {
            // A mod that is loaded but outside the version range counts as absent.
            return !modLoaded(annotation, environment);
        }
        if (IF_DEV_ENVIRONMENT.equals(annotation.desc)) {
            boolean negate = value(annotation, "negate", false);
            // Negate flips the result: in a dev environment with negate set, the check fails.
            return environment.isDevelopmentEnvironment() != negate;
        }
        if (IF_MINECRAFT_VERSION.equals(annotation.desc)) {
            boolean negate = value(annotation, "negate", false);
            boolean matches = versionInRange(environment, "minecraft", annotation);
            return matches != negate;
        }

        // Any other annotation, such as @Mixin on the same class, never blocks the mixin.
        return true;
    }

    private static boolean modLoaded(AnnotationNode annotation, ModEnvironment environment) {
        String primary = value(annotation, "value", "");
        // A missing value key defaults to "", so it also ends up here and throws rather than
        // quietly failing.
        if (primary.isBlank()) {
            throw new IllegalArgumentException("mod id must not be blank");
        }

        // The same min/max range applies to the primary id and to every alias, and the first match
        // wins.
        if (versionInRange(environment, primary, annotation)) {
            return true;
        }

        for (String alias : stringList(annotation, "aliases")) {
            if (versionInRange(environment, alias, annotation)) {
                return true;
            }
        }

        return false;
    }

    private static boolean versionInRange(
            ModEnvironment environment,
            String modId,
            AnnotationNode annotation
    ) {
        String version = environment.modVersion(modId);
        // A null version is read as the mod not being loaded.
        if (version == null) {
            return false;
        }
        // Blank bounds become null, which means no limit on that side, and both bounds default to
        // inclusive.
        return environment.isVersionWithin(
                version,
                nullableText(value(annotation, "minVersion", "")),
                nullableText(value(annotation, "maxVersion", "")),
                value(annotation, "minInclusive", true),
                value(annotation, "maxInclusive", true)
        );
    }

    private static String nullableText(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * ASM stores explicitly set values as alternating name and value entries; values left at their
     * defaults are not stored, and the list is null when none are set.
     */
    private static <T> T value(AnnotationNode annotation, String key, T defaultValue) {
        if (annotation.values == null) {
            return defaultValue;
        }
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (key.equals(annotation.values.get(i))) {
                // The cast is unchecked, so a value of the wrong type only fails later, in the
                // caller.
                return (T)annotation.values.get(i + 1);
            }
        }
        return defaultValue;
    }

    private static List<String> stringList(AnnotationNode annotation, String key) {
        Object value = value(annotation, key, List.of());
        if (value instanceof List<?> list) {
            // ASM keeps array values as a List, and any non-String element throws
            // ClassCastException.
            return list.stream().map(String.class::cast).toList();
        }
        throw new IllegalArgumentException("Expected a string array for annotation key " + key);
    }

    private static List<AnnotationNode> annotationList(AnnotationNode annotation, String key) {
        // Nested annotation arrays are Lists of AnnotationNode, and a missing key gives an empty
        // list.
        return value(annotation, key, List.of());
    }
}
