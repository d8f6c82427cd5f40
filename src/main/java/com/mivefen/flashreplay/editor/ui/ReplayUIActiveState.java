/*
 * Decides whether the replay UI should be active by gathering live client state into a record and
 * requiring every condition in it to hold.
 */
package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.FlashReplay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.level.GameType;

final class ReplayUIActiveState {
    private ReplayUIActiveState() {}

    record ActivationInputs(
            boolean inReplay,
            boolean exportJobActive,
            boolean hideGui,
            boolean gameModePresent,
            boolean spectatorMode,
            boolean levelPresent,
            boolean playerPresent,
            boolean overlayPresent) {}

    /**
     * All eight conditions must hold: in a replay, no export job, GUI not hidden, a game mode
     * present and set to spectator, a level and player present, and no overlay showing.
     */
    static boolean shouldActivate(ActivationInputs inputs) {
        return inputs.inReplay()
                && !inputs.exportJobActive()
                && !inputs.hideGui()
                && inputs.gameModePresent()
                && inputs.spectatorMode()
                && inputs.levelPresent()
                && inputs.playerPresent()
                && !inputs.overlayPresent();
    }

    static boolean isActiveInternal() {
        Minecraft minecraft = Minecraft.getInstance();
        MultiPlayerGameMode gameMode = minecraft.gameMode;
        // The spectator test checks gameMode for null first, so a missing game mode yields false
        // instead of a call on null; the other fields are plain null or flag reads.
        return shouldActivate(new ActivationInputs(
                FlashReplay.isInReplay(),
                FlashReplay.EXPORT_JOB != null,
                minecraft.options.hideGui,
                gameMode != null,
                gameMode != null && gameMode.getPlayerMode() == GameType.SPECTATOR,
                minecraft.level != null,
                minecraft.player != null,
                minecraft.getOverlay() != null));
    }
}
