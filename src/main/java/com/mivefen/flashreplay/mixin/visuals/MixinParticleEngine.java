/*
 * Filters, hides and reseeds client particles according to editor and export state. Two head hooks
 * on particle creation can each cancel it with a null result: one filters by particle type id and
 * one acts when particles are hidden. Block destroy and crack effects go through the same type
 * filter under the block particle id. During export, the random passed to each particle provider
 * may be swapped for a freshly seeded one.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.exporting.ReplayExportRandomPolicy;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import java.util.OptionalLong;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public class MixinParticleEngine {
    @Inject(at = @At(value = "HEAD"), cancellable = true, method = "createParticle")
    public void flashReplay$filterParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd, CallbackInfoReturnable<Particle> cir) {
        // The id is supplied lazily, so the registry lookup happens only if the policy needs it.
        // Cancelling sets a null particle as the result.
        ReplayVisualRenderPolicy.cancelParticleIfFiltered(
                EditorStateManager.getCurrent(),
                () -> flashReplay$particleTypeId(particle.getType()),
                () -> cir.setReturnValue(null)
        );
    }

    /**
     * With particles switched off in the editor, none are created.
     */
    @Inject(at = @At(value = "HEAD"), cancellable = true, method = "createParticle")
    public void flashReplay$hideParticles(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd, CallbackInfoReturnable<Particle> cir) {
        ReplayLevelRendererPolicy.cancelParticleCreationIfHidden(EditorStateManager.getCurrent(), () -> cir.setReturnValue(null));
    }

    @Inject(method = {"destroy", "crack"}, at = @At("HEAD"), cancellable = true, require = 0)
    public void flashReplay$filterBlockParticles(CallbackInfo ci) {
        // These methods take no particle options, so the filter is checked against the block
        // particle type's id.
        ReplayVisualRenderPolicy.cancelParticleIfFiltered(
                EditorStateManager.getCurrent(),
                () -> flashReplay$particleTypeId(ParticleTypes.BLOCK),
                ci::cancel
        );
    }

    /**
     * While exporting, each particle the engine makes draws from its own seed, taken from the
     * export's per-tick particle random, instead of the engine's shared live random.
     */
    @ModifyArg(method = "makeParticle", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/ParticleProvider;createParticle(Lnet/minecraft/core/particles/ParticleOptions;Lnet/minecraft/client/multiplayer/ClientLevel;DDDDDDLnet/minecraft/util/RandomSource;)Lnet/minecraft/client/particle/Particle;"), index = 8, require = 0)
    private RandomSource flashReplay$exportParticleRandom(RandomSource random) {
        OptionalLong seed = ReplayExportRandomPolicy.particleSeed(FlashReplay.isExporting(), FlashReplay.EXPORT_JOB);
        // Index 8 is the random source, after the options, the level and six doubles at 0 to 7.
        // With a seed present a new source is created for this particle; with none the engine's
        // random passes through.
        return seed.isPresent() ? RandomSource.create(seed.getAsLong()) : random;
    }

    private static String flashReplay$particleTypeId(ParticleType<?> type) {
        Identifier key = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        // A type with no registry key yields null instead of failing on toString.
        return key == null ? null : key.toString();
    }
}
