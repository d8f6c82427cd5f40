/*
 * Declares a hand-and-item render entry point that takes the usual frame inputs plus an optional
 * set of hands.
 */
package com.mivefen.flashreplay.ext;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;

import org.jetbrains.annotations.Nullable;

public interface ItemInHandRendererExt {
	/**
	 * handsToOverride may be null, as its annotation allows, so implementations must handle that
	 * case.
	 */
	void flashReplay$renderHandsWithItems(float partialTicks, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, AbstractClientPlayer player, int packedLightIn, @Nullable Set<InteractionHand> handsToOverride);
}
