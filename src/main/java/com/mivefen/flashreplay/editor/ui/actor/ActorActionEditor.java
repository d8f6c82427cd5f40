/*
 * Draws the fields of one action keyframe and turns each change into a lambda handed to update,
 * which applies it to the keyframe it is given. The keyframe passed in is only read here. The
 * custom type field keeps a static text buffer tied to the keyframe object it was built from, so
 * typed text survives between frames.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorInteractionTarget;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImString;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

/**
 * Body of the action keyframe editor: the action, its custom type (for CUSTOM and
 * EF_ANIMATION), the extra data value and the captured interaction target. Every edit goes
 * through {@code update}, which applies it to the keyframe as one history step.
 */
public final class ActorActionEditor {
    private ActorActionEditor() {}

    /**
     * Combo indices are ordinals, so a picked index maps straight into this array.
     */
    private static final ActorAction[] ACTIONS = ActorAction.values();
    /** Edit buffer of the custom type; rebuilt when another keyframe is shown. */
    private static ImString customTypeBuffer = ImGuiHelper.createResizableImString("");
    private static ActorActionKeyframe bufferOwner;

    static String actionLabel(ActorAction action) {
        // The key is the lower-case enum name, e.g. EF_ANIMATION gives
        // flashreplay.actor.action.ef_animation.
        return I18n.get("flashreplay.actor.action." + action.name().toLowerCase(Locale.ROOT));
    }

    public static void render(ActorActionKeyframe keyframe, Consumer<Consumer<Keyframe>> update) {
        String[] labels = new String[ACTIONS.length];
        for (int i = 0; i < ACTIONS.length; i++) {
            labels[i] = actionLabel(ACTIONS[i]);
        }
        ImGui.textUnformatted(I18n.get("flashreplay.kfe.actor_action"));
        int picked = ReplayUICombo.render("##ActorActionKind", labels, keyframe.action.ordinal());
        // Nothing is written for a negative result or for re-picking the current action.
        if (picked >= 0 && picked != keyframe.action.ordinal()) {
            ActorAction action = ACTIONS[picked];
            update.accept(k -> ((ActorActionKeyframe) k).action = action);
        }

        if (keyframe.action == ActorAction.CUSTOM || keyframe.action == ActorAction.EF_ANIMATION) {
            // Compared by identity: the buffer is rebuilt only when another keyframe object is
            // shown, so the stored value does not overwrite typing every frame.
            if (bufferOwner != keyframe) {
                customTypeBuffer = ImGuiHelper.createResizableImString(keyframe.customType);
                bufferOwner = keyframe;
            }
            ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
            ReplayUIInput.render("##ActorActionCustomType", I18n.get("flashreplay.actor.action.custom_type"), customTypeBuffer);
            // Trimmed, so text that differs only in outer spaces from the stored type makes no
            // history step.
            String customType = ImGuiHelper.getString(customTypeBuffer).trim();
            // Written once the field is left, so one edit is one history step.
            if (ImGui.isItemDeactivatedAfterEdit() && !customType.equals(keyframe.customType)) {
                update.accept(k -> ((ActorActionKeyframe) k).customType = customType);
            }
        }

        // A one-element array serves as the input's in/out value; the new value is copied to a
        // local so the lambda captures a fixed number.
        int[] extraData = {keyframe.extraData};
        if (ImGuiHelper.inputInt(I18n.get("flashreplay.actor.action.extra_data"), extraData) && extraData[0] != keyframe.extraData) {
            int value = extraData[0];
            update.accept(k -> ((ActorActionKeyframe) k).extraData = value);
        }

        Optional<ActorInteractionTarget> target = keyframe.target;
        if (target.isPresent()) {
            ActorInteractionTarget t = target.get();
            // An entity target shows its id; a block target shows its coordinates and face name.
            ImGui.textDisabled(t.hasEntity()
                    ? I18n.get("flashreplay.actor.action.target_entity", t.entityId())
                    : I18n.get("flashreplay.actor.action.target_block", t.blockX(), t.blockY(), t.blockZ(), t.face().getName()));
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.action.clear_target"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.action.clear_target") + "##ActorActionClearTarget")) {
                update.accept(k -> ((ActorActionKeyframe) k).target = Optional.empty());
            }
        } else {
            ImGui.textDisabled(I18n.get("flashreplay.actor.action.no_target"));
        }
    }
}
