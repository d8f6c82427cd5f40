/*
 * For a player only, draws one checkbox per PlayerModelPart and a reset button. The hidden-part
 * set lives in editorState.hiddenModelParts under the player's UUID. With no set stored, each
 * checkbox follows the player's own part setting. Writes go through
 * PlayerModelPartOverrides.store, and every change marks the state dirty.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.state.EditorState;
import imgui.lordbanana.ImGui;
import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

/**
 * Selected-entity popup section: show or hide each skin layer (hat, jacket, sleeves, trouser
 * legs, cape) of a player. The first toggle copies the parts the player currently shows into an
 * override, so only the toggled part changes.
 */
final class SelectedEntityPopupModelParts {
    private SelectedEntityPopupModelParts() {
    }

    static void render(EditorState editorState, Entity entity) {
        // Only players have skin layers.
        if (!(entity instanceof Player player)) {
            return;
        }
        if (!ImGui.treeNode(I18n.get("flashreplay.entity_popup.model_parts") + "###SelectedEntity_ModelParts")) {
            return;
        }
        UUID uuid = entity.getUUID();
        EnumSet<PlayerModelPart> override = editorState.hiddenModelParts.get(uuid);
        for (PlayerModelPart part : PlayerModelPart.values()) {
            // With an override, a part counts as shown unless it is in the hidden set; without
            // one, the player's live flag decides.
            boolean shown = override != null ? !override.contains(part) : player.isModelPartShown(part);
            String label = I18n.get("flashreplay.entity_popup.model_part." + part.name().toLowerCase(Locale.ROOT));
            if (ReplayUICheckbox.render("##SelectedEntity_ModelPart_" + part.name(), label, shown)) {
                // Only the first edit builds a set from a snapshot of the player's parts; later
                // edits reuse the stored set.
                EnumSet<PlayerModelPart> edited = override != null ? override
                        : PlayerModelPartOverrides.beginOverride(PlayerModelPartOverrides.snapshotHidden(player::isModelPartShown));
                PlayerModelPartOverrides.store(editorState.hiddenModelParts, uuid,
                        PlayerModelPartOverrides.toggleHidden(edited, part));
                // Later checkboxes in this loop then read the edited set instead of the player's
                // live flags.
                override = edited;
                editorState.markDirty();
            }
        }
        // Reset is offered only while an override exists; storing null clears it.
        if (override != null && ReplayUIButtons.secondarySmallButton(
                I18n.get("flashreplay.reset_to_default") + "##SelectedEntity_ModelPartsReset")) {
            PlayerModelPartOverrides.store(editorState.hiddenModelParts, uuid, null);
            editorState.markDirty();
        }
        ImGui.treePop();
    }
}
