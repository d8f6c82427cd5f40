/*
 * Draws a small ImGui HUD window while possession is active, showing a localized status line,
 * prefixed by an icon when one is available, and a small accent button that toggles possession off
 * through the client hook. When the controller is inactive, no window is begun or drawn.
 */
package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.actor.playback.PossessionController;
import com.mivefen.flashreplay.actor.possession.ActorPossessionClientHook;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

public final class PossessionHudOverlay {

    private static final String ICON_POSSESSING = "\ue04b";

    private PossessionHudOverlay() {}

    public static void render() {
        if (!PossessionController.INSTANCE.isActive()) {
            return;
        }
        // ImGui window flag bitmask for the HUD window
        final int flags = 200811;

        ImGui.setNextWindowBgAlpha(0.85f);

        if (ImGui.begin("##flashreplay_possession_hud", flags)) {
            String icon = ImGuiHelper.iconOrEmpty(ICON_POSSESSING);
            String status = I18n.get("flashreplay.actor.possession.hud_status");
            ImGui.textUnformatted(icon.isEmpty() ? status : icon + " " + status);
            ImGui.sameLine();
            if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.possession.stop"))) {
                ActorPossessionClientHook.onTogglePossess();
            }
        }
        // This end call sits outside the if because ImGui needs one end for every begin, even when
        // begin returns false.
        ImGui.end();
    }
}
