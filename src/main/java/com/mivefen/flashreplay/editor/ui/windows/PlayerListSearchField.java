package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImString;

import net.minecraft.client.resources.language.I18n;

/** The themed search field used for filtering the player list, at a fixed
 * UI-scaled width. */
final class PlayerListSearchField {
    private PlayerListSearchField() {}

    /** Renders the compact, themed search field and reports whether it edited
     * this frame. */
    static boolean renderCompactSearchField(String id, ImString search) {
        // The width applies only to the next item, so it must be set immediately before the input
        // renders.
        ImGui.setNextItemWidth(ReplayUI.scaleUi(160));
        return ReplayUIInput.render(id, I18n.get("flashreplay.player_list.search_hint"), search);
    }
}
