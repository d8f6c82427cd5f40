/*
 * Wraps the two playSeededSound calls inside Level.playSound, one for sounds at a position and one
 * for sounds on an entity. On a client level, each wrapper first hands the sound to
 * RecordedClientCapturePolicy with the same values the game plays it with: coordinates or entity,
 * category, volume, pitch and seed. The policy also gets the current recorder, which may be null,
 * the source narrowed to a player or null, and the local player, and it decides what gets written.
 * Then the wrapper always makes the original call.
 */
package com.mivefen.flashreplay.mixin.record;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.capture.RecordedClientCapturePolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sounds the recorded client's player starts itself are played through the level's playSound,
 * which picks the seed; sounds the server sent go straight to playSeededSound and are recorded
 * as packets. Only the first kind is captured here, with the seed it is played with.
 */
@Mixin(Level.class)
public abstract class MixinLevelSoundCapture {
	/**
	 * This wraps the positioned overload. The capture runs before the sound plays. With require =
	 * 0 the mixin still loads if this call site is not found.
	 */
	@WrapOperation(method = "playSound", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;playSeededSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V"), require = 0)
	private void flashReplay$capturePositionedSound(Level level, @Nullable Entity source, double x, double y, double z,
			Holder<SoundEvent> sound, SoundSource soundSource, float volume, float pitch, long seed, Operation<Void> original) {
		// A server level runs the same playSound. This check keeps the server's sounds out of the
		// local capture.
		if (level.isClientSide()) {
			RecordedClientCapturePolicy.captureLocalPositionedSound(FlashReplay.RECORDER, flashReplay$initiator(source),
					Minecraft.getInstance().player, x, y, z, sound, soundSource, volume, pitch, seed);
		}
		// The original call runs whether or not anything was captured, with the arguments
		// unchanged, so the live game hears the same sound.
		original.call(level, source, x, y, z, sound, soundSource, volume, pitch, seed);
	}

	/**
	 * This wraps the entity overload, where the sound follows the given entity instead of fixed
	 * coordinates. It is handled the same way as the positioned one.
	 */
	@WrapOperation(method = "playSound", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;playSeededSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V"), require = 0)
	private void flashReplay$captureEntitySound(Level level, @Nullable Entity source, Entity entity, Holder<SoundEvent> sound,
			SoundSource soundSource, float volume, float pitch, long seed, Operation<Void> original) {
		if (level.isClientSide()) {
			RecordedClientCapturePolicy.captureLocalEntitySound(FlashReplay.RECORDER, flashReplay$initiator(source),
					Minecraft.getInstance().player, entity, sound, soundSource, volume, pitch, seed);
		}
		original.call(level, source, entity, sound, soundSource, volume, pitch, seed);
	}

	@Unique
	@Nullable
	private static Player flashReplay$initiator(@Nullable Entity source) {
		// A null source, or any source that is not a player, gives null. The policy gets a player
		// only when a player started the sound.
		return source instanceof Player player ? player : null;
	}
}
