package com.mivefen.flashreplay.mixinconditions;

import com.mivefen.flashreplay.mixinconditions.annotations.IfModAbsent;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConditionalMixinGateTest {
    private static final String PEHKUI_MIXIN = "com.mivefen.flashreplay.mixin.compat.pehkui.MixinPehkuiScaleWriteFix";

    /** Condition shapes no project mixin uses yet: a version range with an alias, and an absent mod. */
    @IfModLoaded(value = "iris", aliases = {"oculus"}, minVersion = "1.7", maxVersion = "1.8", maxInclusive = false)
    @IfModAbsent("sodium")
    static final class RangedConditions {
    }

    /** An inverted range, which can contain no version. */
    @IfModLoaded(value = "iris", minVersion = "2.0", maxVersion = "1.0")
    static final class InvertedRange {
    }

    @Test
    void projectMixinAppliesOnlyWhenItsModIsLoaded() throws IOException {
        ClassNode pehkui = read(PEHKUI_MIXIN);

        assertTrue(ConditionalMixinGate.shouldApplyClassNode(PEHKUI_MIXIN, pehkui, mods(Map.of("pehkui", "3.8.2"))));
        assertFalse(ConditionalMixinGate.shouldApplyClassNode(PEHKUI_MIXIN, pehkui, mods(Map.of())));
    }

    @Test
    void versionRangeAliasAndAbsentModDecideTogether() throws IOException {
        String name = RangedConditions.class.getName();
        ClassNode ranged = read(name);

        assertTrue(ConditionalMixinGate.shouldApplyClassNode(name, ranged, mods(Map.of("iris", "1.7.5"))));
        // The upper bound is exclusive, and a version outside the range counts as not loaded.
        assertFalse(ConditionalMixinGate.shouldApplyClassNode(name, ranged, mods(Map.of("iris", "1.8"))));
        assertFalse(ConditionalMixinGate.shouldApplyClassNode(name, ranged, mods(Map.of("iris", "1.6.9"))));
        // The alias stands in for the primary id.
        assertTrue(ConditionalMixinGate.shouldApplyClassNode(name, ranged, mods(Map.of("oculus", "1.7.0"))));
        // A mod that must be absent vetoes the mixin even when the other condition passes.
        assertFalse(ConditionalMixinGate.shouldApplyClassNode(name, ranged, mods(Map.of("iris", "1.7.5", "sodium", "0.6"))));
    }

    @Test
    void invertedRangeIsRejected() throws IOException {
        String name = InvertedRange.class.getName();
        ClassNode inverted = read(name);

        assertThrows(IllegalArgumentException.class,
                () -> ConditionalMixinGate.shouldApplyClassNode(name, inverted, mods(Map.of("iris", "1.5"))));
    }

    private static ClassNode read(String className) throws IOException {
        try (InputStream in = ConditionalMixinGateTest.class.getClassLoader()
                .getResourceAsStream(className.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    /** The loaded mods and their versions; version ranges are compared as the game's loader does. */
    private static ModEnvironment mods(Map<String, String> loaded) {
        return new ModEnvironment() {
            @Override
            public boolean isDevelopmentEnvironment() {
                return false;
            }

            @Override
            public String modVersion(String modId) {
                return loaded.get(modId);
            }

            @Override
            public boolean isVersionWithin(String actualVersion, String minVersion, String maxVersion,
                                           boolean minInclusive, boolean maxInclusive) {
                return NeoForgeModEnvironment.INSTANCE.isVersionWithin(actualVersion, minVersion, maxVersion,
                        minInclusive, maxInclusive);
            }

            @Override
            public String loaderName() {
                return "test";
            }
        };
    }
}
