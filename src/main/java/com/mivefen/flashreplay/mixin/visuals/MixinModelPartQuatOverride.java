package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.ext.ModelPartQuatOverrideExt;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a pose track rotate a model part by an exact quaternion instead of the Euler round-trip.
 * The Euler fields still hold the matching angles, so vanilla's rotation branch runs and only
 * the rotation it applies is replaced.
 */
@Mixin(ModelPart.class)
public abstract class MixinModelPartQuatOverride implements ModelPartQuatOverrideExt {
	@Unique
	@Nullable
	private Quaternionf flashReplay$quatOverride = null;

	@Override
	public void flashReplay$setQuatOverride(@Nullable Quaternionf quat) {
		flashReplay$quatOverride = quat;
	}

	@Override
	@Nullable
	public Quaternionf flashReplay$getQuatOverride() {
		return flashReplay$quatOverride;
	}

	@WrapOperation(method = "translateAndRotate", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionfc;)V"), require = 0)
	private void flashReplay$applyQuatOverride(PoseStack poseStack, Quaternionfc rotation, Operation<Void> original) {
		original.call(poseStack, flashReplay$quatOverride != null ? flashReplay$quatOverride : rotation);
	}
}
