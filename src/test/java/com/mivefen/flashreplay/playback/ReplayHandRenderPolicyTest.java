/*
 * Tests the pure decision functions of ReplayHandRenderPolicy without any rendering. One test
 * feeds spectatedHandTick successive states to check snapping to a newly spectated player, the
 * 0.4-per-tick lowering of a mismatched item and leaving the vanilla tick alone when nothing is
 * spectated. The other checks bow and crossbow hand selection and how Iris-renderable arms narrow
 * a selection.
 */
package com.mivefen.flashreplay.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

class ReplayHandRenderPolicyTest {
    @Test
    void spectatedHandsSnapToANewPlayerThenLowerAMismatchedItem() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // The spectated player (second) differs from the last one (first), so both hands snap up
        // to 1.0 and both items are replaced at once.
        ReplayHandRenderPolicy.SpectatedHandTick snap =
                ReplayHandRenderPolicy.spectatedHandTick(second, first, false, false, 0.0F, 0.3F, 0.3F);
        assertEquals(second, snap.lastSpectatingPlayer());
        assertEquals(1.0F, snap.oMainHandHeight());
        assertTrue(snap.replaceMainItem() && snap.replaceOffHandItem() && snap.cancelVanillaTick());

        // A mismatched item lowers 0.4 a tick and is swapped only once the hand is below 0.1.
        ReplayHandRenderPolicy.SpectatedHandTick lowering =
                ReplayHandRenderPolicy.spectatedHandTick(second, second, false, true, 1.0F, 1.0F, 1.0F);
        // Same player with a mismatch: 1.0 lowered by 0.4 gives 0.6, still above 0.1, so no swap
        // yet.
        assertEquals(0.6F, lowering.mainHandHeight(), 1.0E-6F);
        assertFalse(lowering.replaceMainItem());
        ReplayHandRenderPolicy.SpectatedHandTick lowered =
                ReplayHandRenderPolicy.spectatedHandTick(second, second, false, true, 1.0F, 0.2F, 1.0F);
        // Starting from 0.2, lowering by 0.4 ends at 0.0, which is under the 0.1 threshold, so the
        // main item is swapped.
        assertEquals(0.0F, lowered.mainHandHeight());
        assertTrue(lowered.replaceMainItem());

        // Not spectating leaves the vanilla tick alone.
        assertFalse(ReplayHandRenderPolicy.spectatedHandTick(null, second, false, false, 1.0F, 0.5F, 0.5F).cancelVanillaTick());
    }

    @Test
    void bowsAndCrossbowsPickTheHandsAndIrisPassesSplitThem() {
        // Each call names a different InteractionHand and gets back a selection with exactly one
        // of its two flags set.
        ReplayHandRenderPolicy.HandSelection offBow = ReplayHandRenderPolicy.selectHands(
                true, false, true, true, InteractionHand.OFF_HAND, false, false);
        assertEquals(new ReplayHandRenderPolicy.HandSelection(false, true), offBow);
        ReplayHandRenderPolicy.HandSelection eatingBesideCrossbow = ReplayHandRenderPolicy.selectHands(
                false, true, true, false, InteractionHand.MAIN_HAND, false, true);
        assertEquals(new ReplayHandRenderPolicy.HandSelection(true, false), eatingBesideCrossbow);

        // The predicate accepts only the off hand, so the renderable set holds just OFF_HAND.
        EnumSet<InteractionHand> translucent = ReplayHandRenderPolicy.irisRenderableArms(true, hand -> hand == InteractionHand.OFF_HAND);
        assertEquals(EnumSet.of(InteractionHand.OFF_HAND), translucent);
        // A selection with only its first flag set is left with no hand once limited to OFF_HAND,
        // which shows that the first flag is the main hand.
        assertFalse(ReplayHandRenderPolicy.restrictToRenderableArms(
                new ReplayHandRenderPolicy.HandSelection(true, false), translucent).hasAnyHand());
    }
}
