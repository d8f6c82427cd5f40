/*
 * Supplies the random seeds and sources used while a replay is exported, switching between values
 * derived from the export job and the live source or supplier the caller passes in. Entity,
 * block-animation and Math.random calls use job-derived values only when the job exists and its
 * settings enable resetRng; otherwise the live value is used. Particle seeds instead depend on the
 * caller's exporting flag and on whether the job holds a particle Random, and ignore resetRng.
 */
package com.mivefen.flashreplay.exporting;

import java.util.Objects;
import java.util.OptionalLong;
import java.util.Random;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** Central policy that chooses between deterministic export RNG and the live random sources. */
public final class ReplayExportRandomPolicy {
    private ReplayExportRandomPolicy() {
    }

    public static OptionalLong initialEntitySeed(@Nullable ExportJob exportJob) {
        if (!resetRngEnabled(exportJob)) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(exportJob.getInitialEntitySeedForCurrentClientTick());
    }

    public static RandomSource entityRandomSource(@Nullable ExportJob exportJob, Supplier<RandomSource> liveRandomSource) {
        Objects.requireNonNull(liveRandomSource, "liveRandomSource");
        OptionalLong seed = initialEntitySeed(exportJob);
        // Each call with a seed builds a fresh RandomSource, so two calls in the same client tick
        // start from the same sequence.
        return seed.isPresent() ? RandomSource.create(seed.getAsLong()) : liveRandomSource.get();
    }

    public static OptionalLong blockAnimationSeed(@Nullable ExportJob exportJob, BlockPos blockPos) {
        Objects.requireNonNull(blockPos, "blockPos");
        if (!resetRngEnabled(exportJob)) {
            return OptionalLong.empty();
        }
        // Position hash XOR the job's per-tick seed gives each block its own seed that still
        // changes from tick to tick.
        return OptionalLong.of(vanillaBlockSeed(blockPos) ^ exportJob.getSeedForCurrentClientTick());
    }

    public static RandomSource blockAnimationRandomSource(@Nullable ExportJob exportJob, BlockPos blockPos, RandomSource liveRandomSource) {
        OptionalLong seed = blockAnimationSeed(exportJob, blockPos);
        return seed.isPresent() ? RandomSource.create(seed.getAsLong()) : liveRandomSource;
    }

    public static OptionalLong particleSeed(boolean exporting, @Nullable ExportJob exportJob) {
        // No resetRng check here: any exporting call with a job draws from the job's particle
        // Random, so each call advances that Random.
        if (!exporting || exportJob == null) {
            return OptionalLong.empty();
        }
        Random particleRandom = exportJob.getParticleRandom();
        return particleRandom == null ? OptionalLong.empty() : OptionalLong.of(particleRandom.nextLong());
    }

    public static double mathRandom(boolean exporting, @Nullable ExportJob exportJob, DoubleSupplier liveRandom) {
        Objects.requireNonNull(liveRandom, "liveRandom");
        // Both conditions are needed; a job with resetRng on still yields the live value when
        // exporting is false.
        return exporting && resetRngEnabled(exportJob) ? exportJob.nextMathRandomDouble() : liveRandom.getAsDouble();
    }

    private static boolean resetRngEnabled(@Nullable ExportJob exportJob) {
        return exportJob != null && exportJob.getSettings().resetRng();
    }

    private static long vanillaBlockSeed(BlockPos blockPos) {
        // The X product is int arithmetic and wraps before widening, while Z is multiplied as
        // long; keep this exact so seeds stay bit-for-bit identical, e.g. (0,5,0): seed 5, then
        // 25*42317861+55 = 1057946580, and >>16 gives 16142.
        long seed = blockPos.getX() * 3129871 ^ blockPos.getZ() * 116129781L ^ blockPos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
}
