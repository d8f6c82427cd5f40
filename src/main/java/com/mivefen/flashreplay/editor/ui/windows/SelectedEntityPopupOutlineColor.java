package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.state.EditorState;
import imgui.lordbanana.ImGui;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;

/**
 * Selected-entity popup section: a custom glow outline colour (0xRRGGBB, the form of a team
 * colour) that replaces the entity's own while it glows.
 */
final class SelectedEntityPopupOutlineColor {
    private SelectedEntityPopupOutlineColor() {
    }

    private static final float[] RGB = new float[3];

    static void render(EditorState editorState, Entity entity) {
        UUID uuid = entity.getUUID();
        Integer colour = editorState.outlineColor.get(uuid);
        if (ReplayUICheckbox.render("##SelectedEntity_OutlineColorToggle",
                I18n.get("flashreplay.entity_popup.outline_color"), colour != null)) {
            if (colour != null) {
                editorState.outlineColor.remove(uuid);
            } else {
                // A new override starts white, the outline of an entity without a team colour.
                editorState.outlineColor.put(uuid, 0xFFFFFF);
            }
            editorState.markDirty();
            return;
        }
        if (colour == null) {
            return;
        }
        RGB[0] = ((colour >> 16) & 0xFF) / 255f;
        RGB[1] = ((colour >> 8) & 0xFF) / 255f;
        RGB[2] = (colour & 0xFF) / 255f;
        if (ImGui.colorEdit3("##SelectedEntity_OutlineColor", RGB)) {
            int rgb = (Math.round(RGB[0] * 255f) << 16) | (Math.round(RGB[1] * 255f) << 8) | Math.round(RGB[2] * 255f);
            editorState.outlineColor.put(uuid, rgb);
            editorState.markDirty();
        }
    }
}
