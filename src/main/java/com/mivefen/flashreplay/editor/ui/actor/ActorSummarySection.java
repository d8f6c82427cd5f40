/*
 * Draws the actor inspector's summary block for one selected actor. It shows a multi-select badge,
 * then the actor's name, type and mode, then hidden/disabled badges, warning badges, and
 * Duplicate/Delete buttons. Both buttons act on the whole selection in ActorPanelState.SELECTION,
 * not just on the actor passed in, and go through ActorCommandHistory. A static flag records that
 * render got past the null check, so outside code can query it and reset it. Every call only emits
 * immediate-mode ImGui widgets, so it has to run inside an active ImGui frame.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorSummary;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class ActorSummarySection {

    /**
     * Becomes true the first time render is called with a non-null actor after a reset. A null
     * selection never sets it and never clears it.
     */
    private static boolean runtimeSmokeRenderedSummary = false;

    private ActorSummarySection() {
    }

    public static void resetRuntimeSmokeRenderedSummary() {
        runtimeSmokeRenderedSummary = false;
    }

    public static boolean hasRuntimeSmokeRenderedSummary() {
        return runtimeSmokeRenderedSummary;
    }

    public static void render(EditorState editorState, @Nullable Actor selected) {
        // With no actor, only a disabled hint is drawn and nothing below runs.
        if (selected == null) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.summary.none"));
            return;
        }
        runtimeSmokeRenderedSummary = true;

        int selectionCount = ActorPanelState.SELECTION.size();
        // The badge appears only for two or more selected actors, and the count fills the format
        // argument, so three selected actors give the message formatted with 3.
        if (selectionCount > 1) {
            ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.INFO,
                    I18n.get("flashreplay.actor.inspector.multi_select", selectionCount),
                    null);
        }

        ActorSummary summary = ActorSummary.of(selected);

        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.summary.overview"));
        ImGui.textUnformatted(I18n.get("flashreplay.actor.summary.name", summary.displayName()));
        // An empty entity type string means a player actor, so the player label is shown instead
        // of a blank type.
        String type = summary.entityType().isEmpty()
                ? I18n.get("flashreplay.actor.summary.type_player")
                : summary.entityType();
        ImGui.textUnformatted(I18n.get("flashreplay.actor.summary.type", type));
        ImGui.textUnformatted(I18n.get(summary.overrideMode()
                ? "flashreplay.actor.summary.mode_override"
                : "flashreplay.actor.summary.mode_inserted"));
        if (!summary.visible()) {
            ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.INFO,
                    I18n.get("flashreplay.actor.summary.status_hidden"),
                    null);
        }
        if (!summary.enabled()) {
            ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.INFO,
                    I18n.get("flashreplay.actor.summary.status_disabled"),
                    null);
        }

        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.summary.warnings"));
        // Draws either a single OK badge or one WARN badge for each warning, each looked up by
        // that warning's lang key.
        if (!summary.hasWarnings()) {
            ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.OK,
                    I18n.get("flashreplay.actor.summary.no_issues"),
                    null);
        } else {
            for (ActorSummary.Warning w : summary.warnings()) {
                ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.WARN,
                        I18n.get(w.langKey()),
                        null);
            }
        }

        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.summary.quick_actions"));
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.summary.duplicate"))) {
            // The whole selection is duplicated. When at least one copy is created, the new ids
            // are selected with source COMMAND. An empty result leaves the current selection as it
            // was.
            List<UUID> created = ActorCommandHistory.duplicateActors(
                    editorState, ActorPanelState.SELECTION.selected());
            if (!created.isEmpty()) {
                ActorPanelState.SELECTION.selectAll(created, ActorSelectionModel.Source.COMMAND);
            }
        }
        String deleteLabel = I18n.get("flashreplay.actor.summary.delete");
        // The helper decides from the label's width whether Delete stays on Duplicate's row.
        ReplayUIButtons.sameLineIfFits(deleteLabel);
        if (ReplayUIButtons.dangerButton(deleteLabel)) {
            ActorCommandHistory.deleteActors(editorState, ActorPanelState.SELECTION.selected());
        }
        // isItemHovered refers to the last drawn item, so this check must come right after the
        // Delete button for the tooltip to belong to it.
        if (ImGui.isItemHovered()) {
            ImGui.setTooltip(I18n.get("flashreplay.actor.summary.delete.tooltip"));
        }
    }
}
