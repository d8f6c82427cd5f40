/*
 * Draws the export profile controls in the Start Export window each frame with ImGui: a combo
 * listing the library profiles, buttons to save, overwrite and delete, and an Apply button that
 * writes the chosen profile into config.internalExport. The selection index and the name buffer
 * are static, so they carry over between frames and windows. reset restores the last applied
 * library profile from the config before the panel is drawn. Popups are opened by the buttons and
 * drawn later in the same render pass. Their confirm actions call FlashReplayExtrasConfig to
 * change the library and then adjust the stored index.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.exporting.profile.ExportProfileDefinition;
import com.mivefen.flashreplay.exporting.profile.ExportProfileDefinitionConfigBridge;
import com.mivefen.flashreplay.exporting.profile.ExportProfileLibrary;
import com.mivefen.flashreplay.exporting.profile.ExportWarmupCoordinator;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.type.ImString;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

/** Export profile controls shown in the Start Export window. */
final class StartExportProfilePanel {
    /**
     * The "###" prefix gives each popup a fixed ImGui ID that does not depend on visible label
     * text.
     */
    private static final String SAVE_POPUP = "###FlashReplaySaveExportProfile";
    private static final String OVERWRITE_POPUP = "###FlashReplayOverwriteExportProfile";
    private static final String DELETE_POPUP = "###FlashReplayDeleteExportProfile";
    /**
     * Width of each of the three icon buttons. The combo width is reduced by this amount for each
     * button.
     */
    private static final float ICON_BUTTON_WIDTH = 28f;
    /**
     * A one-element array so ImGuiHelper.combo can write the chosen index back. -1 means no
     * profile is selected.
     */
    private static final int[] selected = {-1};
    private static final ImString profileName = ImGuiHelper.createResizableImString("");

    private StartExportProfilePanel() {}

    /**
     * Clears the selection and name, then reselects the most recently used profile only when its
     * ID carries the "lib:" prefix written by the Apply button. For example, "lib:abc" looks up ID
     * "abc", and an ID no longer in the library gives -1.
     */
    static void reset(FlashReplayConfigV1 config) {
        selected[0] = -1;
        profileName.set("");
        String mruId = config.interfaceOptions.lastUsedExportProfileId;
        if (mruId != null && mruId.startsWith("lib:") && FlashReplayExtrasConfig.isExportProfilesEnabled()) {
            String id = mruId.substring("lib:".length());
            selected[0] = indexOfId(FlashReplayExtrasConfig.library().profiles(), id);
        }
    }

    static void render(FlashReplayConfigV1 config) {
        // When export profiles are disabled nothing is drawn, and the stored selection stays as it
        // is.
        if (!FlashReplayExtrasConfig.isExportProfilesEnabled()) return;

        ImGuiHelper.separatorWithText(I18n.get("flashreplay.export_profiles.title"));
        List<ExportProfileDefinition> profiles = FlashReplayExtrasConfig.library().profiles();
        // Pulls a stale index back after the library shrinks. An empty library makes it -1.
        if (selected[0] >= profiles.size()) selected[0] = profiles.size() - 1;
        boolean hasSelection = selected[0] >= 0 && selected[0] < profiles.size();
        ExportProfileDefinition selectedProfile = hasSelection ? profiles.get(selected[0]) : null;
        // Overwrite and delete are allowed only for profiles whose origin is editable.
        boolean canModify = selectedProfile != null && selectedProfile.origin().isEditable();

        float spacing = ImGui.getStyle().getItemSpacingX();
        float available = ImGui.getContentRegionAvailX();
        if (profiles.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.export_profiles.none"));
        } else {
            String[] names = profiles.stream().map(StartExportProfilePanel::displayName).toArray(String[]::new);
            // Leaves room for three icon buttons and their spacing, with a minimum width of 120.
            // For example, 400 available with spacing 8 gives 400 - 84 - 24 = 292.
            float comboWidth = Math.max(120f, available - ICON_BUTTON_WIDTH * 3 - spacing * 3);
            ImGui.setNextItemWidth(comboWidth);
            ImGuiHelper.combo("##FlashReplayExportProfile", selected, names);
            ImGui.sameLine();
        }
        // The save button is always enabled, even with an empty library, and it clears the name
        // field before opening its popup.
        if (ImGui.button("+", ICON_BUTTON_WIDTH, 0)) {
            profileName.set("");
            ImGui.openPopup(SAVE_POPUP);
        }
        if (ImGui.isItemHovered()) ImGui.setTooltip(I18n.get("flashreplay.export_profiles.save_current_tooltip"));

        ImGui.sameLine();
        renderGuardedIconButton("*", canModify, OVERWRITE_POPUP, "flashreplay.export_profiles.overwrite_tooltip");
        ImGui.sameLine();
        renderGuardedIconButton("-", canModify, DELETE_POPUP, "flashreplay.export_profiles.delete_tooltip");

        renderApplyButton(config, selectedProfile, hasSelection);
        renderWarmupStatus();
        renderSavePopup(config);
        // The confirm lambdas capture this frame's selectedProfile and check again that it is
        // editable before acting.
        renderConfirmPopup(OVERWRITE_POPUP, I18n.get("flashreplay.export_profiles.overwrite_confirm",
            selectedProfile == null ? "" : selectedProfile.name()),
            I18n.get("flashreplay.export_profiles.overwrite_yes"), () -> {
                if (selectedProfile != null && selectedProfile.origin().isEditable()) {
                    // Captures the current export settings under the old name. withId then gives
                    // the definition the selected profile's ID before it is saved.
                    ExportProfileDefinition replacement = ExportProfileDefinitionConfigBridge.capture(
                        selectedProfile.name(), config.internalExport);
                    FlashReplayExtrasConfig.saveProfile(withId(replacement, selectedProfile.id()));
                }
            });
        renderConfirmPopup(DELETE_POPUP, I18n.get("flashreplay.export_profiles.delete_confirm",
            selectedProfile == null ? "" : selectedProfile.name()),
            I18n.get("flashreplay.export_profiles.delete_yes"), () -> {
                if (selectedProfile != null && selectedProfile.origin().isEditable()) {
                    FlashReplayExtrasConfig.deleteProfile(selectedProfile.id());
                    // After a delete the selection is cleared, so the index never points at the
                    // entry that moved into the deleted slot.
                    selected[0] = -1;
                }
            });
    }

    /** Keeps destructive actions visibly disabled when only a built-in profile is selected. */
    private static void renderGuardedIconButton(String label, boolean enabled, String popupId, String tooltipKey) {
        // beginDisabled and endDisabled must be paired within the frame. The extra enabled test
        // guards the popup even if the button reports a click.
        if (!enabled) ImGui.beginDisabled();
        if (ImGui.button(label, ICON_BUTTON_WIDTH, 0) && enabled) ImGui.openPopup(popupId);
        if (!enabled) ImGui.endDisabled();
        if (ImGui.isItemHovered()) ImGui.setTooltip(I18n.get(tooltipKey));
    }

    /** Applies the selected profile and remembers it as the most recently used one. */
    private static void renderApplyButton(FlashReplayConfigV1 config, ExportProfileDefinition selectedProfile,
                                          boolean hasSelection) {
        // Disabled when nothing is selected. A tooltip with the apply hint is still shown through
        // AllowWhenDisabled.
        if (!hasSelection) ImGui.beginDisabled();
        if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.export_profiles.apply"),
                ImGui.getContentRegionAvailX(), 0)) {
            if (hasSelection && selectedProfile != null) {
                ExportProfileDefinitionConfigBridge.apply(selectedProfile, config.internalExport);
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.export_profiles.applied",
                    selectedProfile.name()));
                // Stores the ID with the "lib:" prefix that reset looks for. The config save is
                // delayed, and the capture mode is synced from the newly applied settings.
                config.interfaceOptions.lastUsedExportProfileId = "lib:" + selectedProfile.id();
                config.delayedSaveToDefaultFolder();
                StartExportWindow.syncCaptureModeFromConfig(config);
            }
        }
        if (!hasSelection) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.export_profiles.apply_hint"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
    }

    /**
     * Shows a preparing note only while warmup is SCHEDULED or RUNNING.
     */
    private static void renderWarmupStatus() {
        ExportWarmupCoordinator.Status status = ExportWarmupCoordinator.getStatus();
        if (status == ExportWarmupCoordinator.Status.SCHEDULED || status == ExportWarmupCoordinator.Status.RUNNING) {
            ImGui.textDisabled(I18n.get("flashreplay.export_warmup.preparing"));
        }
    }

    private static void renderSavePopup(FlashReplayConfigV1 config) {
        if (ImGuiHelper.beginPopup(SAVE_POPUP)) {
            ImGui.setNextItemWidth(220);
            ImGui.inputText(I18n.get("flashreplay.export_profiles.name"), profileName);
            if (ImGui.button(I18n.get("flashreplay.export_profiles.save"))) {
                // A blank or whitespace-only name is ignored, and the popup stays open so the user
                // can correct it.
                String name = ImGuiHelper.getString(profileName).trim();
                if (!name.isEmpty()) {
                    ExportProfileDefinition definition = ExportProfileDefinitionConfigBridge.capture(name, config.internalExport);
                    ExportProfileLibrary updated = FlashReplayExtrasConfig.saveProfile(definition);
                    // The new profile's index is found in the library returned by saveProfile, so
                    // the combo shows it on the next frame.
                    selected[0] = indexOfId(updated.profiles(), definition.id());
                    ImGui.closeCurrentPopup();
                }
            }
            ImGui.sameLine();
            if (ImGui.button(I18n.get("gui.cancel"))) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }
    }

    /**
     * The confirm button runs the action before closing the popup. Cancel closes it without
     * acting.
     */
    private static void renderConfirmPopup(String popupId, String message, String confirmLabel, Runnable action) {
        if (ImGuiHelper.beginPopup(popupId)) {
            // Text wraps 320 pixels to the right of the current cursor, which keeps the popup
            // narrow.
            ImGui.pushTextWrapPos(ImGui.getCursorPosX() + 320);
            ImGui.textWrapped(message);
            ImGui.popTextWrapPos();
            ImGui.dummy(0, 8);
            if (ImGui.button(confirmLabel, 110, 0)) {
                action.run();
                ImGui.closeCurrentPopup();
            }
            ImGui.sameLine();
            if (ImGui.button(I18n.get("gui.cancel"), 110, 0)) ImGui.closeCurrentPopup();
            ImGui.endPopup();
        }
    }

    /**
     * Prefixes each name by origin so built-in and custom profiles with the same name can be told
     * apart in the combo.
     */
    private static String displayName(ExportProfileDefinition profile) {
        String prefix = profile.origin().isEditable() ? "[Custom] " : "[Built-in] ";
        return prefix + profile.name();
    }

    /**
     * Copies every field of the source except the ID, which is replaced by the given one.
     */
    private static ExportProfileDefinition withId(ExportProfileDefinition source, String id) {
        return new ExportProfileDefinition(id, source.name(), source.videoCodecId(), source.audioCodecId(),
            source.containerId(), source.width(), source.height(), source.fps(), source.bitrateKbps(), source.origin());
    }

    /**
     * Linear search that returns the first profile with a matching ID, or -1 when there is none.
     */
    private static int indexOfId(List<ExportProfileDefinition> profiles, String id) {
        for (int i = 0; i < profiles.size(); i++) if (profiles.get(i).id().equals(id)) return i;
        return -1;
    }
}
