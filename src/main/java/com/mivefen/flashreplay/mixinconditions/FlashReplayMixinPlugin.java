/*
 * Mixin config plugin that writes the compat config defaults once when the config loads, then asks
 * ConditionalMixinGate about each mixin by its class name alone; every other hook is left empty or
 * returns null.
 */
package com.mivefen.flashreplay.mixinconditions;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The mixin config's plugin: writes the compat config defaults on load and lets
 * {@link ConditionalMixinGate} decide each mixin.
 */
public final class FlashReplayMixinPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
        ConditionalMixinGate.applyCompatModConfigDefaults();
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the refmap named in the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The target class name is ignored; only the mixin class name reaches the gate.
        return ConditionalMixinGate.shouldApplyMixin(mixinClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
