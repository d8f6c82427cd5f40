/*
 * Draws the modifier controls for the selected actor and does nothing when none is selected:
 * opacity, body tint, cape and nametag hiding, nametag colour and glint suppression. Each widget
 * is seeded from the actor's current fields. When a widget reports a change, the new value is
 * written through ActorCommandHistory.editActor with a label.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class ActorModifiersSection {
    private ActorModifiersSection() {}

    public static void render(EditorState editorState, @Nullable Actor selected) {
        if (selected == null) {
            return;
        }
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.modifiers.header"));

        float[] opacity = {
            selected.opacity
        };
        if (ImGuiHelper.scrubFloat(I18n.get("flashreplay.actor.modifiers.opacity"), opacity, 0.01f, 0.05f, 1.0f, "%.2f")) {
            // The stored value is clamped to 0.05..1 whatever the widget returns, so 0 becomes
            // 0.05.
            final float value = Math.max(0.05f, Math.min(1.0f, opacity[0]));
            ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.opacity = value, "Edit actor opacity");
        }

        // Unpacks the red, green and blue bytes of bodyTint into 0..1 floats; the alpha byte is
        // ignored when reading and forced to 0xFF when repacking.
        float[] tint = {
            ((selected.bodyTint >> 16) & 0xFF) / 255.0f,
            ((selected.bodyTint >> 8) & 0xFF) / 255.0f,
            (selected.bodyTint & 0xFF) / 255.0f
        };
        if (ImGui.colorEdit3(I18n.get("flashreplay.actor.modifiers.tint"), tint)) {
            int r = Math.round(tint[0] * 255.0f) & 0xFF;
            int g = Math.round(tint[1] * 255.0f) & 0xFF;
            int b = Math.round(tint[2] * 255.0f) & 0xFF;
            final int packed = 0xFF000000 | (r << 16) | (g << 8) | b;
            ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.bodyTint = packed, "Edit actor tint");
        }
        // The && short-circuits, so the reset button is drawn only while the RGB part is not
        // white; reset stores -1, which is 0xFFFFFFFF, so the button disappears on the next frame.
        if ((selected.bodyTint & 0xFFFFFF) != 0xFFFFFF &&
            ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.modifiers.tint_reset"))) {
            ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.bodyTint = -1, "Clear actor tint");
        }

        // Each toggle stores the negation of the value read before the checkbox, so the checkbox's
        // return value only signals a click.
        boolean hideCape = selected.hideCape;
        if (ReplayUICheckbox.render("##ActorModifiersHideCape", I18n.get("flashreplay.actor.modifiers.hide_cape"), hideCape)) {
            ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.hideCape = !hideCape, "Toggle actor cape");
        }

        boolean hideNametag = selected.hideNametag;
        if (ReplayUICheckbox.render("##ActorModifiersHideNametag", I18n.get("flashreplay.actor.modifiers.hide_nametag"), hideNametag)) {
            ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.hideNametag = !hideNametag, "Toggle actor nametag");
        }
        // The value read at the start of the frame decides this, so the colour editor disappears
        // from the frame after the nametag is hidden.
        if (!hideNametag) {
            // A colour of 0 means no override and is displayed as white; reset writes 0 back, and
            // the reset button shows only while a non-zero colour is stored.
            int current = selected.nametagColor == 0 ? 0xFFFFFFFF : selected.nametagColor;
            float[] nameRgb = {
                ((current >> 16) & 0xFF) / 255.0f,
                ((current >> 8) & 0xFF) / 255.0f,
                (current & 0xFF) / 255.0f
            };
            if (ImGui.colorEdit3(I18n.get("flashreplay.actor.modifiers.nametag_color"), nameRgb)) {
                int r = Math.round(nameRgb[0] * 255.0f) & 0xFF;
                int g = Math.round(nameRgb[1] * 255.0f) & 0xFF;
                int b = Math.round(nameRgb[2] * 255.0f) & 0xFF;
                final int packed = 0xFF000000 | (r << 16) | (g << 8) | b;
                ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.nametagColor = packed, "Edit actor nametag colour");
            }
            if (selected.nametagColor != 0 &&
                ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.modifiers.nametag_color_reset"))) {
                ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.nametagColor = 0, "Clear actor nametag colour");
            }
        }

        boolean suppressGlint = selected.suppressGlint;
        if (ReplayUICheckbox.render("##ActorModifiersSuppressGlint", I18n.get("flashreplay.actor.modifiers.suppress_glint"), suppressGlint)) {
            ActorCommandHistory.editActor(editorState, selected.actorId, actor -> actor.suppressGlint = !suppressGlint, "Toggle actor glint");
        }
        // The note follows the value read before the checkbox, so it lags a toggle by one frame.
        if (suppressGlint) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.modifiers.glint_note_v2"));
        }
    }
}
