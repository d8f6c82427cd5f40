package com.mivefen.flashreplay.mixinconditions;

import java.io.IOException;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.service.MixinService;

/**
 * Minecraft-free gate that decides whether each Flash Replay mixin class is applied.
 */
public final class ConditionalMixinGate {

    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/mixinconditions");
    /**
     * Boolean.getBoolean reads a system property and is true only for the text "true", ignoring
     * case.
     */
    private static final boolean VERBOSE = Boolean.getBoolean("flashreplay.mixinconditions.verbose");

    /**
     * Volatile so that a replacement set for testing is seen by every thread that checks mixins.
     */
    private static volatile ModEnvironment environment = NeoForgeModEnvironment.INSTANCE;

    /**
     * Flash Replay mixins whose render/server internals are not yet ported to the modern 1.21.11
     * pipeline; they are skipped on this target.
     */
    private static final java.util.Set<String> MODERN_PORT_PENDING_MIXINS = java.util.Set.of();

    /**
     * Flash Replay mixins whose target classes/signatures are no longer exposed by the Minecraft 26.2
     * client jar; they are skipped on 26.2.
     */
    private static final java.util.Set<String> PORT_26_2_PENDING_MIXINS = java.util.Set.of(
    );

    /**
     * The first-party rich-rig pipeline. When a renderer that replaces ModelPart transforms
     * (Sodium/Embeddium) is present, the whole pipeline is skipped together so no partial rig is applied.
     */
    private static final java.util.Set<String> FIRST_PARTY_RICH_RIG_PIPELINE = java.util.Set.of(
            "com.mivefen.flashreplay.mixin.visuals.MixinModelPartQuatOverride",
            "com.mivefen.flashreplay.mixin.visuals.MixinModelPartCaptureTransform",
            "com.mivefen.flashreplay.mixin.visuals.MixinHumanoidModelRichRig",
            "com.mivefen.flashreplay.mixin.visuals.MixinPlayerModelRichRig",
            "com.mivefen.flashreplay.mixin.visuals.MixinHumanoidArmorModelRichRig",
            "com.mivefen.flashreplay.mixin.visuals.MixinHumanoidModelCopyRichRig",
            "com.mivefen.flashreplay.mixin.visuals.MixinHumanoidModelTranslateToHand",
            "com.mivefen.flashreplay.mixin.visuals.MixinPlayerModelTranslateToHand"
    );

    /**
     * Iris's HandRenderer refinement mixin; its {@code @Shadow} into HandRenderer fails to apply on
     * some oculus builds, so it is skipped when iris/oculus is present unless forced on.
     */
    private static final String IRIS_HAND_RENDERER_MIXIN =
            "com.mivefen.flashreplay.mixin.compat.iris.MixinIrisHandRenderer";

    private ConditionalMixinGate() {}

    /**
     * Applies known compatibility defaults to other mods' config files.
     */
    public static void applyCompatModConfigDefaults() {
        ensureModernFixCacheStrongholdsDisabled();
    }

    /**
     * Disables ModernFix's stronghold cache, which NPEs when a replay opens, by adding
     * {@code mixin.perf.cache_strongholds=false} to ModernFix's mixin config unless the option is
     * already set. Takes effect this launch if written before ModernFix read its config, otherwise
     * next launch.
     */
    private static void ensureModernFixCacheStrongholdsDisabled() {
        try {
            // Only when ModernFix is present.
            if (environment.modVersion("modernfix") == null) return;
            java.nio.file.Path cfg = java.nio.file.Paths.get("config", "modernfix-mixins.properties");
            String comment = "# Added by Flash Replay: ModernFix's stronghold cache NPEs when a"
                    + " replay opens (the synthetic EmptyLevelSource world has no real chunk"
                    + " generator).";
            String entry = "mixin.perf.cache_strongholds=false";
            String nl = System.lineSeparator();
            if (java.nio.file.Files.exists(cfg)) {
                for (String ln : java.nio.file.Files.readAllLines(cfg)) {
                    // Spaces are stripped so that "key = value" also counts as set. Any existing
                    // value, true included, is left as it is.
                    if (ln.replace(" ", "").startsWith("mixin.perf.cache_strongholds=")) return; // already present
                }
                // The leading line separator keeps the comment from joining a last line that has
                // no trailing newline.
                java.nio.file.Files.writeString(cfg, nl + comment + nl + entry + nl,
                        java.nio.file.StandardOpenOption.APPEND);
            } else {
                // The relative path resolves against the working directory, and a missing config
                // directory is created first.
                java.nio.file.Files.createDirectories(cfg.toAbsolutePath().getParent());
                java.nio.file.Files.writeString(cfg, comment + nl + entry + nl);
            }
            LOGGER.info("Wrote {} to config/modernfix-mixins.properties (avoids a ModernFix"
                    + " stronghold-cache NPE on replay open; effective this launch if written before"
                    + " ModernFix read its config, otherwise next launch)", entry);
        } catch (Throwable t) {
            LOGGER.warn("Could not write the ModernFix compat config default", t);
        }
    }

    /**
     * The order matters: the fixed skip sets are checked first, then the rich-rig renderer
     * conflict, then the Iris rule, and the class's own annotations last. Both pending sets are
     * empty, so they skip nothing.
     */
    public static boolean shouldApplyMixin(String mixinClassName) {
        if (MODERN_PORT_PENDING_MIXINS.contains(mixinClassName)) {
            LOGGER.info(
                    "Skipping {} on this Minecraft target because its render/server internals are not yet"
                            + " ported to the modern 1.21.11 pipeline. The 1.21.1 target still applies the"
                            + " full mixin.",
                    mixinClassName
            );
            return false;
        }
        if (PORT_26_2_PENDING_MIXINS.contains(mixinClassName)) {
            LOGGER.info(
                    "Skipping {} on Minecraft 26.2 because the 26.2 binary client jar no longer exposes "
                            + "the legacy render classes/signatures targeted by this mixin. Earlier targets "
                            + "still apply it.",
                    mixinClassName
            );
            return false;
        }
        // The conflict check does not depend on which pipeline member is asked, so the members are
        // applied or skipped together and no partial rig results. It is re-probed on every call.
        if (FIRST_PARTY_RICH_RIG_PIPELINE.contains(mixinClassName) && hasRichRigRendererConflict()) {
            LOGGER.info(
                    "Skipping {} as part of the complete first-party rich-rig pipeline for Sodium/Embeddium "
                            + "compatibility. The renderer replaces ModelPart transforms, so Flash Replay "
                            + "keeps the vanilla player/armor mesh instead of applying a partial rig. Base-bone "
                            + "poses and compatible external rig backends remain available.",
                    mixinClassName
            );
            return false;
        }
        // Skipped whenever either mod id is present, unless the system property forces it on.
        if (IRIS_HAND_RENDERER_MIXIN.equals(mixinClassName)
                && (environment.modVersion("iris") != null
                        || environment.modVersion("oculus") != null)
                && !Boolean.getBoolean("flashreplay.irishands.forceEnable")) {
            LOGGER.info(
                    "Skipping {} for oculus/iris compatibility: its @Shadow into HandRenderer fails to"
                            + " apply on some oculus builds \u2192 fatal boot crash. Iris hand-render refinement"
                            + " (export only) disabled; set -Dflashreplay.irishands.forceEnable=true to attempt it.",
                    mixinClassName
            );
            return false;
        }
        // Otherwise the mixin class's own condition annotations decide.
        try {
            // The mixin's bytecode is read through the Mixin service to see its annotations. A
            // class that cannot be read fails loudly instead of being applied or skipped silently.
            ClassNode classNode = MixinService.getService().getBytecodeProvider().getClassNode(mixinClassName);
            return shouldApplyClassNode(mixinClassName, classNode, environment);
        } catch (ClassNotFoundException | IOException e) {
            throw new IllegalStateException("Unable to inspect mixin class " + mixinClassName, e);
        }
    }

    private static boolean hasRichRigRendererConflict() {
        // The force property takes precedence over any detected renderer.
        if (Boolean.getBoolean("flashreplay.richrig.forceEnable")) {
            return false;
        }
        return environment.modVersion("embeddium") != null
                || environment.modVersion("sodium") != null
                || sodiumEntityModelPartMixinPresent();
    }

    /**
     * Probes known package layouts so that a Sodium entity-render mixin is found even when neither
     * mod id matched. Any failure on a candidate counts as absent.
     */
    private static boolean sodiumEntityModelPartMixinPresent() {
        String[] candidates = new String[] {
                "net.caffeinemc.mods.sodium.mixin.features.render.entity.ModelPartMixin",
                "net.caffeinemc.mods.sodium.client.mixin.features.render.entity.ModelPartMixin",
                "me.jellysquid.mods.sodium.mixin.features.render.entity.ModelPartMixin"
        };
        for (String candidate : candidates) {
            try {
                MixinService.getService().getBytecodeProvider().getClassNode(candidate);
                return true;
            } catch (Throwable ignored) {
                // Try the other known package layouts.
            }
        }
        return false;
    }

    /**
     * Every visible annotation must pass, and the first failing one decides. The environment is a
     * parameter so tests can supply their own.
     */
    static boolean shouldApplyClassNode(String mixinClassName, ClassNode classNode, ModEnvironment environment) {
        if (classNode.visibleAnnotations == null || classNode.visibleAnnotations.isEmpty()) {
            return true;
        }
        for (AnnotationNode annotation : classNode.visibleAnnotations) {
            if (!ConditionAnnotationReader.passes(annotation, environment)) {
                if (VERBOSE) {
                    LOGGER.warn("Skipping mixin {} because condition {} did not pass", mixinClassName, annotation.desc);
                }
                return false;
            }
        }
        return true;
    }

    public static String loaderName() {
        return environment.loaderName();
    }

    /**
     * Replaces the shared environment for every later check, not just one call.
     */
    static void setEnvironmentForTesting(ModEnvironment replacement) {
        environment = replacement;
    }
}
