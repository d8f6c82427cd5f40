package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.cinematic.project.LookLibrary;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ColorGrade;
import com.mivefen.flashreplay.visuals.ColorGradePreset;
import com.mivefen.flashreplay.visuals.Look;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.type.ImString;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.client.resources.language.I18n;

/**
 * Renders the look library section of the Visuals tab.
 *
 * <p>Shows a three-column grid of color grade preset buttons that apply a preset immediately.
 * Below that, shows the saved look library: name field, save button, a combo of saved looks,
 * and apply/rename/set-default/delete actions.
 */
final class VisualsLookLibrary {

    private VisualsLookLibrary() {}

    private static final ImString lookName = ImGuiHelper.createResizableImString("");
    /**
     * Index into the look list shared across frames; -1 means no selection. It is reconciled
     * against the current list on every render before any use.
     */
    private static final int[] selected = {-1};
    private static final String ICON_LOOKS = "\ue43b";

    private static boolean focusSaveFieldRequested = false;

    /**
     * Asks the next render to open the look library section and focus the
     * save name field.
     */
    static void requestFocusSaveField() {
        focusSaveFieldRequested = true;
    }

    /**
     * Reference identity of the LookLibrary the combo items were last
     * generated from. Lets the renderer detect when the library was swapped.
     */
    private static LookLibrary boundLibrary = null;

    /**
     * Returns {@code -1} when the library reference changed, or clamps the
     * existing selection to fit within the current list size otherwise.
     */
    static int reconcileSelection(boolean libraryChanged, int selected, int size) {
        // Clamps only the upper end. For example, selected 5 with size 3 gives 2, size 0 gives -1,
        // and -1 stays -1.
        return libraryChanged
                ? -1
                : (selected >= size ? size - 1 : selected);
    }

    /**
     * Display-names cache for the look combo. Reference-equality on the
     * {@link com.mivefen.flashreplay.visuals.Look} elements of the input list,
     * together with the default look id, is the cache key — the previous snapshot
     * is stored alongside the names and re-checked on every call.
     */
    static final class LookNamesMemo {
        private String[] cachedNames = null;
        private Look[] cachedLooksSnapshot = null;
        private UUID cachedDefaultLookId = null;
        private int missCount = 0;

        /**
         * Returns the display-names array for the given looks/default id, regenerating
         * via {@code nameFn} on cache miss. On hit, returns the prior array unchanged —
         * no allocation.
         *
         * @param looks the current look list (typically {@code library.looks})
         * @param defaultLookId the id the "Default" marker should attach to
         * @param nameFn projector that turns a {@link com.mivefen.flashreplay.visuals.Look}
         *               into its display string — must be referentially transparent
         */
        String[] names(
                List<Look> looks,
                UUID defaultLookId,
                BiFunction<com.mivefen.flashreplay.visuals.Look, UUID, String> nameFn
        ) {
            // cachedNames is null until the first build, so the first call always misses.
            if (cachedNames != null && !changed(looks, defaultLookId)) return cachedNames;

            // Copies the element references so the next call can compare them against the live
            // list, even if it was mutated in place.
            var snapshot = looks.toArray(new com.mivefen.flashreplay.visuals.Look[0]);
            var fresh = new String[snapshot.length];
            for (var i = 0; i < snapshot.length; i++) {
                fresh[i] = nameFn.apply(snapshot[i], defaultLookId);
            }
            cachedNames = fresh;
            cachedLooksSnapshot = snapshot;
            cachedDefaultLookId = defaultLookId;
            // Counts rebuilds only and is exposed through missCount().
            ++missCount;
            return fresh;
        }

        private boolean changed(List<com.mivefen.flashreplay.visuals.Look> looks, UUID defaultLookId) {
            // Checks are by identity, not equals. A new Look instance at the same index forces a
            // rebuild; a change inside the same instance does not.
            if (!Objects.equals(cachedDefaultLookId, defaultLookId)) return true;
            var prev = cachedLooksSnapshot;
            if (prev == null || prev.length != looks.size()) return true;
            for (var i = 0; i < prev.length; i++) {
                if (prev[i] != looks.get(i)) return true;
            }
            return false;
        }

        int missCount() { return missCount; }
    }

    private static final LookNamesMemo NAME_MEMO = new LookNamesMemo();

    static void render(EditorState esm, ReplayVisuals settings, boolean open) {
        if (focusSaveFieldRequested) {
            // Must run before the section card begins, so the forced open applies to that header.
            ImGui.setNextItemOpen(true);
        }
        var sectionOpen = ImGuiHelper.beginBrandedSectionCard(
                "Visuals_Looks",
                I18n.get("flashreplay.visuals.looks"),
                ICON_LOOKS,
                open
        );
        if (!sectionOpen) {
            // Caller may have requested a focus, but the section isn't visible
            // — drop the request so it doesn't carry forward to an expand
            // triggered by the user themselves opening the tab.
            focusSaveFieldRequested = false;
            ImGuiHelper.endBrandedSection();
            return;
        }

        renderPresetGrid(esm, settings);

        var editorBackend = EditorStateManager.currentBackend(CinematicRuntimeEditor.class);
        // Without a cinematic editor there is no library or name field to focus, so the pending
        // focus request is dropped here too.
        if (editorBackend.isEmpty()) {
            focusSaveFieldRequested = false;
            // Set.add returns false when the window id is already present, so the config save is
            // scheduled only when the set actually changed.
            if (ReplayUIEmptyState.render(
                    ImGuiHelper.iconOrEmpty(ICON_LOOKS),
                    I18n.get("flashreplay.visuals.looks.no_project_title"),
                    I18n.get("flashreplay.visuals.looks.no_project"),
                    I18n.get("flashreplay.visuals.looks.open_projects")
            ) && FlashReplay.getConfig().internal.openedWindows.add(WindowType.CINEMATIC_PROJECT.windowId())) {
                FlashReplay.getConfig().delayedSaveToDefaultFolder();
            }
            ImGuiHelper.endBrandedSection();
            return;
        }

        var cinematicEditor = editorBackend.get();
        var lookLibrary = cinematicEditor.project().lookLibrary();
        var looks = lookLibrary.looks;
        // Swapping the underlying LookLibrary clears the new-name field and any
        // stale selection.
        var libraryChanged = boundLibrary != lookLibrary;
        // A different LookLibrary instance means a new project. The typed name and the selection
        // from the old list no longer apply.
        if (libraryChanged) {
            boundLibrary = lookLibrary;
            lookName.set("");
        }
        // For a fresh library any index is invalid; otherwise just clamp in
        // case the list shrank.
        selected[0] = reconcileSelection(libraryChanged, selected[0], looks.size());

        // Sampled once before the input row draws, so begin/endDisabled around Save always pair up
        // even if typing changes the text this frame.
        var nameIsBlank = lookName.get().isBlank();
        if (VisualsLayout.beginPropertyGrid("##Visuals_Looks_Grid")) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.visuals.look_library.name"), () -> {
                // A pending focus request moves keyboard focus into the name field.
                if (focusSaveFieldRequested) {
                    ImGui.setKeyboardFocusHere();
                    focusSaveFieldRequested = false;
                }
                // Give the input a fixed floor so it stays usable; otherwise fill
                // the grid width minus the Save button and spacing.
                final var savePrimaryLabel = I18n.get("flashreplay.visuals.look_library.save");
                final var saveBtnW = ImGuiHelper.calcTextWidth(savePrimaryLabel) + (ImGui.getStyle().getFramePaddingX() * 2f);
                final var spacing = ImGui.getStyle().getItemSpacingX();
                final var nameFloor = ReplayUI.scaleUi(48);
                final var gridW = VisualsLayout.controlWidth();
                // For example, gridW 300, Save width 60 and spacing 8 give 232. The scaled floor
                // only matters in narrow panels.
                final var nameWidth = Math.max(nameFloor, gridW - saveBtnW - spacing);
                ImGui.setNextItemWidth(nameWidth);
                ReplayUIInput.render(
                        "##Visuals_LookName",
                        I18n.get("flashreplay.visuals.look_library.name_hint"),
                        lookName
                );
            });
            // Save button sits in the name row. Disabled until the user has typed a name.
            final var saveLabel = I18n.get("flashreplay.visuals.look_library.save");
            // Places Save to the right of the name input, on the same row.
            ImGui.sameLine(0f, ImGui.getStyle().getItemSpacingX());
            if (nameIsBlank) ImGui.beginDisabled();
            if (ReplayUIButtons.secondarySmallButton(saveLabel)) {
                var look = cinematicEditor.lookLibraryService().saveCurrentAsLook(lookName.get(), settings.colorGrade);
                lookName.set("");
                // Selection moves to the last entry of the list as read after the save call.
                selected[0] = looks.size() - 1;
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.visuals.looks.saved", look.name()));
            }
            if (nameIsBlank) {
                ImGui.endDisabled();
                ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.look_library.name_required"), ImGuiHoveredFlags.AllowWhenDisabled);
            }

            if (looks.isEmpty()) {
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.visuals.look_library.title"), () ->
                        ImGui.textDisabled(I18n.get("flashreplay.visuals.look_library.empty"))
                );
            } else {
                // Mark the default look in its display name.
                var names = NAME_MEMO.names(
                        looks,
                        lookLibrary.defaultLookId,
                        (lk, defId) -> lk.id().equals(defId)
                                ? I18n.get("flashreplay.visuals.look_library.default_marker", lk.name())
                                : lk.name()
                );
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.visuals.look_library.title"), () -> {
                    var res = ReplayUICombo.render("##FlashReplayLookLibrary", names, selected[0]);
                    selected[0] = res;
                });
                renderActionRow(esm, cinematicEditor, looks);
            }
            ReplayUIPropertyGrid.end();
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderActionRow(
            EditorState esm,
            CinematicRuntimeEditor cinematicEditor,
            List<com.mivefen.flashreplay.visuals.Look> looks
    ) {
        var hasSelection = selected[0] >= 0 && selected[0] < looks.size();
        var sel = hasSelection ? looks.get(selected[0]) : null;

        // Actions that need a selection render disabled until one exists.
        if (!hasSelection) {
            ImGui.textDisabled(I18n.get("flashreplay.visuals.looks.no_selection"));
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.visuals.look_library.apply"))) {
            var applied = cinematicEditor.lookLibraryService().applyLookToScene(sel.id(), esm);
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.visuals.looks.applied", applied.name()));
        }
        // Each subsequent button only wraps to a new line if it would actually overflow the
        // panel — keeps short labels side by side when the row has enough width left.
        final var renameLabel = I18n.get("flashreplay.visuals.look_library.rename");
        ReplayUIButtons.sameLineIfFits(renameLabel);
        // Only true when a selection exists, so Rename never nests a second beginDisabled inside
        // the outer one.
        var noName = hasSelection && lookName.get().isBlank();
        if (noName) ImGui.beginDisabled();
        if (ReplayUIButtons.secondarySmallButton(renameLabel)) {
            // Re-checks the name so a click can never rename a look to a blank string.
            if (!lookName.get().isBlank()) {
                cinematicEditor.lookLibraryService().rename(sel.id(), lookName.get());
                lookName.set("");
            }
        }
        if (noName) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.looks.rename_needs_name"), ImGuiHoveredFlags.AllowWhenDisabled);
        }

        final var setDefaultLabel = I18n.get("flashreplay.visuals.look_library.set_default");
        ReplayUIButtons.sameLineIfFits(setDefaultLabel);
        if (ReplayUIButtons.secondarySmallButton(setDefaultLabel)) {
            cinematicEditor.lookLibraryService().setDefault(sel.id());
        }

        final var deleteLabel = I18n.get("flashreplay.visuals.look_library.delete");
        ReplayUIButtons.sameLineIfFits(deleteLabel);
        if (ReplayUIButtons.dangerSmallButton(deleteLabel)) {
            cinematicEditor.lookLibraryService().delete(sel.id());
            // Cleared after deletion. The next render reconciles the selection against the shorter
            // list.
            selected[0] = -1;
        }
        if (hasSelection) ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.looks.delete_warning"));
        // Uses the hasSelection value captured on entry, so Delete resetting selected[0] still
        // leaves begin/endDisabled balanced.
        if (!hasSelection) ImGui.endDisabled();
    }

    private static void renderPresetGrid(EditorState esm, ReplayVisuals settings) {
        final var presets = ColorGradePreset.values();
        final var spacing = ImGui.getStyle().getItemSpacingX();
        // Equal-width cells: divide the available grid width by the column count
        // and subtract spacing once per gap. Keeps every preset button the same
        // width so the grid reads as a clean rectangle.
        final var cols = 3;
        final var gridW = VisualsLayout.controlWidth();
        // For example, gridW 300 and spacing 8 give (300 - 16) / 3 ≈ 94.7 per cell.
        final var cellWidth = (gridW - (spacing * (cols - 1))) / cols;
        final var startX = ImGui.getCursorPosX();
        for (var i = 0; i < presets.length; i++) {
            // Columns are placed from startX rather than after the previous button, so cells line
            // up whatever the label widths. Column 0 starts a new line normally.
            if (i % cols != 0) ImGui.sameLine(startX + ((i % cols) * (cellWidth + spacing)));
            final var preset = presets[i];
            final var presetLabel = I18n.get(presetLabelKey(preset));
            // Append a stable ## ID so two presets with identical labels (or a locale
            // that translates two presets the same word) don't collide on the ImGui
            // ID stack.
            final var presetId = presetLabel + "##ColorGradePreset_" + preset.name();
            if (ReplayUIButtons.secondaryButton(presetId, cellWidth, ReplayUI.scaleUi(20))) {
                // Apply directly to the live grade without saving a look.
                var grade = settings.colorGrade;
                // colorGrade may be null. A fresh grade is created and stored back so the preset
                // persists.
                if (grade == null) {
                    grade = new ColorGrade();
                    settings.colorGrade = grade;
                }
                preset.applyTo(grade);
                esm.markDirty();
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.visuals.looks.preset_applied", presetLabel));
            }
        }
    }

    private static String presetLabelKey(ColorGradePreset preset) {
        // The switch has no default, so adding a ColorGradePreset constant without a key here
        // fails to compile.
        return switch (preset) {
            case NEUTRAL -> "flashreplay.visuals.color_grade.preset_neutral";
            case WARM_FILM -> "flashreplay.visuals.color_grade.preset_warm";
            case COOL -> "flashreplay.visuals.color_grade.preset_cool";
            case VIBRANT -> "flashreplay.visuals.color_grade.preset_vibrant";
            case MUTED_FILM -> "flashreplay.visuals.color_grade.preset_muted";
            case MONOCHROME -> "flashreplay.visuals.color_grade.preset_monochrome";
        };
    }
}
