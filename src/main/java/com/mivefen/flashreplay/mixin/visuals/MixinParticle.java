package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.exporting.ReplayExportRandomPolicy;

import java.util.OptionalLong;

import net.minecraft.client.particle.Particle;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While exporting, a new particle's own random source is seeded from the export's particle
 * random, and with reset RNG its start velocity (Math.random in the constructor) comes from the
 * export's random too.
 */
@Mixin(Particle.class)
public abstract class MixinParticle {
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;create()Lnet/minecraft/util/RandomSource;"), require = 0)
    private RandomSource flashReplay$exportParticleRandom(Operation<RandomSource> original) {
        OptionalLong seed = ReplayExportRandomPolicy.particleSeed(FlashReplay.isExporting(), FlashReplay.EXPORT_JOB);
        return seed.isPresent() ? RandomSource.create(seed.getAsLong()) : original.call();
    }

    @WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/lang/Math;random()D"), require = 0)
    private double flashReplay$exportMathRandom(Operation<Double> original) {
        return ReplayExportRandomPolicy.mathRandom(FlashReplay.isExporting(), FlashReplay.EXPORT_JOB, () -> original.call());
    }
}
