/*
 * Draws a slider for the scale the entity is drawn at. It starts from RenderScaleOverride.resolve
 * and is bounded by MIN_SCALE and MAX_SCALE. A changed value is stored in editorState.renderScale
 * under the entity's UUID. The reset button appears only while an entry exists.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUISlider;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.visuals.RenderScaleOverride;
import imgui.lordbanana.ImGui;
import java.util.UUID;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;

/**
 * Selected-entity popup section: the scale the entity is drawn at, within the limits of
 * {@link RenderScaleOverride}. Scale 1 means no override, so the entry is removed.
 */
final class SelectedEntityPopupRenderScale {
    private SelectedEntityPopupRenderScale() {
    }

    static void render(EditorState editorState, Entity entity) {
        UUID uuid = entity.getUUID();
        float current = RenderScaleOverride.resolve(editorState, uuid);
        ImGui.textUnformatted(I18n.get("flashreplay.entity_popup.render_scale"));
        float picked = ReplayUISlider.render("##SelectedEntity_RenderScale", "", current,
                RenderScaleOverride.MIN_SCALE, RenderScaleOverride.MAX_SCALE, "%.2fx");
        if (ReplayUISlider.changed(picked)) {
            store(editorState, uuid, picked);
        }
        if (editorState.renderScale.containsKey(uuid) && ReplayUIButtons.secondarySmallButton(
                I18n.get("flashreplay.reset_to_default") + "##SelectedEntity_RenderScaleReset")) {
            // A reset stores 1, which store turns into a removal.
            store(editorState, uuid, 1f);
        }
    }

    private static void store(EditorState editorState, UUID uuid, float scale) {
        // The comparison is exact. A slider value of exactly 1 removes the entry, while 1.0001 is
        // stored as an override.
        if (scale == 1f) {
            editorState.renderScale.remove(uuid);
        } else {
            editorState.renderScale.put(uuid, scale);
        }
        editorState.markDirty();
    }
}
