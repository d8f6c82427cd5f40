/*
 * Draws the editor-flight Movement window with ImGui each frame and writes the user's edits
 * straight into the editorMovement fields of the config from FlashReplay.getConfig(). On the first
 * frame, render sets the window's position and size. It then draws a head row, the Momentum card,
 * the lock and direction cards that sectionVisible allows for the current studio mode, and a save
 * footer. Every card pairs beginBrandedSectionCard with endBrandedSection and lays out its
 * controls through gridRow. An edit that changes a stored value is followed by
 * config.delayedSaveToDefaultFolder(), and frames without such an edit make no save call.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.MovementDirection;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUISlider;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

import net.minecraft.client.resources.language.I18n;

/**
 * UI Movement window; editor flight setting.
 */
public class MovementWindow {

    /**
     * Icon glyph for the head row; it is drawn only when ImGuiHelper.iconOrEmpty returns a
     * non-empty string for it.
     */
    private static final String ICON_HEAD = "\ue04b";

    /**
     * Icon glyph passed to the Momentum section card header.
     */
    private static final String ICON_MOMENTUM = "\ue9e4";

    /** Spatial lock section icon. */
    private static final String ICON_SPATIAL_LOCKS = "\ue897";

    /** Rotation lock section icon. */
    private static final String ICON_ROTATION_LOCKS = "\ue577";

    /** Direction section icon. */
    private static final String ICON_DIRECTION = "\ue55f";

    /**
     * Momentum values applied by the three preset buttons, each inside the slider's 0.0 to 1.0
     * range.
     */
    static final float PRESET_SNAPPY = 0.15f;
    static final float PRESET_BALANCED = 0.5f;
    static final float PRESET_INERTIAL = 0.9f;
    /**
     * Tolerance for treating the stored momentum as equal to a preset, so slider values near a
     * preset still highlight it; for example 0.505 is 0.005 from 0.5 and lights Balanced, while
     * 0.52 lights none.
     */
    static final float PRESET_ACTIVE_EPSILON = 0.01f;

    /**
     * Width of the label column in gridRow before ReplayUI.scaleUi is applied.
     */
    private static final int LABEL_COL_PX = 112;
    /**
     * Space between the label column and the control, also scaled; unscaled, the control starts
     * 112 + 8 = 120 px right of the row start.
     */
    private static final int LABEL_GAP_PX = 8;

    /** Collapsible sections on the Movement modal. */
    enum Section {
        MOMENTUM,
        SPATIAL_LOCKS,
        ROTATION_LOCKS,
        DIRECTION
    }

    /**
     * Whether a section card is rendered for {@code mode}.
     *
     * <p>SIMPLE hides every checkbox-based option section (axis locks, direction).
     * Only Momentum survives. Other modes show every section.
     */
    static boolean sectionVisible(StudioMode mode, Section section) {
        // The switch has a case for every Section constant, so adding a constant without a case
        // here fails to compile.
        return switch (section) {
            case MOMENTUM -> true;
            case SPATIAL_LOCKS, ROTATION_LOCKS, DIRECTION -> mode != StudioMode.SIMPLE;
        };
    }

    /**
     * Default-open state per section; only Momentum starts open.
     */
    static boolean sectionDefaultOpen(StudioMode mode, Section section) {
        // Lock and direction cards therefore start collapsed, and the user must open them.
        return section == Section.MOMENTUM;
    }

    /**
     * Whether the current momentum value matches a preset within a small epsilon.
     *
     * <p>The matching preset button is drawn as a primary button.
     */
    static boolean momentumPresetActive(float current, float preset) {
        // The absolute difference makes the check symmetric: 0.145 and 0.155 both count as Snappy
        // (0.15), since each is 0.005 away.
        return Math.abs(current - preset) < PRESET_ACTIVE_EPSILON;
    }

    public static void render(final ImBoolean open, boolean newlyOpened) {
        // Position and size use ImGuiCond.Appearing and are set only on the opening frame, so a
        // window the user moves or resizes keeps that layout while it stays open; the rectangle
        // comes from FloatingWorkbenchLayout for the main viewport at the current UI scale.
        if (newlyOpened) {
            final ImGuiViewport mainViewport = ImGui.getMainViewport();
            final FloatingWorkbenchLayout.Rect rect =
                FloatingWorkbenchLayout.movement(FloatingWorkbenchLayout.from(mainViewport), ReplayUI.getUiScale());
            ImGui.setNextWindowPos(rect.x(), rect.y(), ImGuiCond.Appearing, 0, 0);
            ImGui.setNextWindowSize(rect.width(), rect.height(), ImGuiCond.Appearing);
        }

        // Applied every frame, so the window can never be resized below 250 by 50 or above 5000 by
        // 5000.
        ImGui.setNextWindowSizeConstraints(250f, 50f, 5000f, 5000f);
        // NoFocusOnAppearing stops the window from taking focus when it first appears.
        final int flags = ImGuiWindowFlags.NoFocusOnAppearing;
        final String title = I18n.get("flashreplay.movement.editor_flight");

        // The text after "###" is the ImGui ID, so the window keeps one identity and one saved
        // position whatever the translated title reads; when begin returns false, the contents are
        // skipped.
        if (ImGui.begin(title + "###Movement", open, flags)) {
            final FlashReplayConfigV1 config = FlashReplay.getConfig();
            // Studio mode is read once per frame and passed to every section, so all cards use the
            // same mode for visibility in that frame.
            final StudioMode mode = config.interfaceOptions.studioMode();

            ReplayUIBreadcrumb.render();

            ImGuiHelper.helpMarker(I18n.get("flashreplay.movement.editor_flight.help"));

            renderModalHead();

            // Momentum is drawn without a check because sectionVisible returns true for it in
            // every mode.
            renderMomentumSection(config, mode);

            if (sectionVisible(mode, Section.SPATIAL_LOCKS)) {
                renderSpatialLocksSection(config, mode);
            }
            if (sectionVisible(mode, Section.ROTATION_LOCKS)) {
                renderRotationLocksSection(config, mode);
            }
            if (sectionVisible(mode, Section.DIRECTION)) {
                renderDirectionSection(config, mode);
            }

            renderSaveFooter();
        }
        // ImGui requires end after every begin, whether begin returned true or false, so this call
        // sits outside the if.
        ImGui.end();
    }

    /** Slim icon + title row at top of modal. */
    private static void renderModalHead() {
        ImGui.spacing();
        final String headIcon = ImGuiHelper.iconOrEmpty(ICON_HEAD);
        // Skipping the empty case also skips sameLine, so the title starts at the row's left edge
        // with no gap.
        if (!headIcon.isEmpty()) {
            ImGuiHelper.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_MUTED);
            ImGui.textUnformatted(headIcon);
            ImGuiHelper.popStyleColor();
            ImGui.sameLine();
        }
        ImGui.textUnformatted(I18n.get("flashreplay.movement.camera_movement"));
    }

    private static void renderMomentumSection(FlashReplayConfigV1 config, StudioMode mode) {
        final boolean open = ImGuiHelper.beginBrandedSectionCard(
            "Movement_Momentum",
            I18n.get("flashreplay.movement.momentum"),
            ImGuiHelper.iconOrEmpty(ICON_MOMENTUM),
            sectionDefaultOpen(mode, Section.MOMENTUM));
        // A collapsed card skips only its controls; endBrandedSection below still runs, so every
        // beginBrandedSectionCard call is matched.
        if (open) {
            gridRow(
                I18n.get("flashreplay.movement.momentum.response_feel"),
                () -> {
                    // The slider's visible label is empty because gridRow already drew the label
                    // to its left, and the "##" ID gives the slider its own identity without
                    // visible text.
                    final float momentum = ReplayUISlider.render(
                        "##MovementMomentum",
                        "",
                        config.editorMovement.flightMomentum,
                        0.0f,
                        1.0f,
                        "%.2f");
                    ImGuiHelper.tooltip(I18n.get("flashreplay.movement.momentum.response_feel.tooltip"));

                    // The value is stored only when the slider reports a change and it differs
                    // from the stored value, so frames where nothing changes do not call the save.
                    if (ReplayUISlider.changed(momentum)
                        && config.editorMovement.flightMomentum != momentum) {
                        config.editorMovement.flightMomentum = momentum;
                        config.delayedSaveToDefaultFolder();
                    }
                });

            mutedHint(I18n.get("flashreplay.movement.momentum.response_feel.hint"));

            gridRow(
                I18n.get("flashreplay.movement.momentum.presets"),
                () -> {
                    // Snappy passes false and sits right after the row label; Balanced and
                    // Inertial pass true, so they follow on the same line and wrap only when width
                    // runs out.
                    renderMomentumPreset(
                        config,
                        I18n.get("flashreplay.movement.momentum.preset.snappy") + "##MovementPresetSnappy",
                        PRESET_SNAPPY,
                        false,
                        "flashreplay.movement.momentum.preset.snappy.tooltip");
                    renderMomentumPreset(
                        config,
                        I18n.get("flashreplay.movement.momentum.preset.balanced")
                            + "##MovementPresetBalanced",
                        PRESET_BALANCED,
                        true,
                        "flashreplay.movement.momentum.preset.balanced.tooltip");
                    renderMomentumPreset(
                        config,
                        I18n.get("flashreplay.movement.momentum.preset.inertial")
                            + "##MovementPresetInertial",
                        PRESET_INERTIAL,
                        true,
                        "flashreplay.movement.momentum.preset.inertial.tooltip");
                });
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderMomentumPreset(
        FlashReplayConfigV1 config,
        String label,
        float preset,
        boolean sameLineIfFits,
        String tooltipKey
    ) {
        if (sameLineIfFits) {
            // The check runs before the button is drawn, so ReplayUIButtons.sameLineIfFits is
            // given this button's own label.
            ReplayUIButtons.sameLineIfFits(label);
        }
        final boolean active = momentumPresetActive(config.editorMovement.flightMomentum, preset);
        // The preset that matches the stored momentum is drawn as a primary button, and the others
        // as secondary buttons.
        final boolean clicked = active
            ? ReplayUIButtons.primarySmallButton(label)
            : ReplayUIButtons.secondarySmallButton(label);
        ImGuiHelper.tooltip(I18n.get(tooltipKey));
        // Clicking the already-active preset changes nothing and makes no save call; clicking
        // another sets momentum exactly to the preset, which then shows as active on the next
        // frame.
        if (clicked && !active) {
            config.editorMovement.flightMomentum = preset;
            config.delayedSaveToDefaultFolder();
        }
    }

    private static void renderSpatialLocksSection(FlashReplayConfigV1 config, StudioMode mode) {
        final boolean open = ImGuiHelper.beginBrandedSectionCard(
            "Movement_SpatialLocks",
            I18n.get("flashreplay.movement.spatial_locks"),
            ImGuiHelper.iconOrEmpty(ICON_SPATIAL_LOCKS),
            sectionDefaultOpen(mode, Section.SPATIAL_LOCKS));
        if (open) {
            // The tooltip text is looked up once and shared by all three axis checkboxes.
            final String locksTooltip = I18n.get("flashreplay.movement.spatial_locks.tooltip");
            gridRow(
                I18n.get("flashreplay.movement.spatial_locks.lock_axes"),
                () -> {
                    // lockCheckbox only reports a toggle; the caller flips the stored flag and
                    // saves. X passes false so it starts right after the row label, while Y and Z
                    // go on the same line when they fit.
                    if (lockCheckbox(I18n.get("flashreplay.movement.axis.x"), "##MovementLockX",
                        config.editorMovement.flightLockX, locksTooltip, false)) {
                        config.editorMovement.flightLockX = !config.editorMovement.flightLockX;
                        config.delayedSaveToDefaultFolder();
                    }
                    if (lockCheckbox(I18n.get("flashreplay.movement.axis.y"), "##MovementLockY",
                        config.editorMovement.flightLockY, locksTooltip, true)) {
                        config.editorMovement.flightLockY = !config.editorMovement.flightLockY;
                        config.delayedSaveToDefaultFolder();
                    }
                    if (lockCheckbox(I18n.get("flashreplay.movement.axis.z"), "##MovementLockZ",
                        config.editorMovement.flightLockZ, locksTooltip, true)) {
                        config.editorMovement.flightLockZ = !config.editorMovement.flightLockZ;
                        config.delayedSaveToDefaultFolder();
                    }
                });

            mutedHint(I18n.get("flashreplay.movement.spatial_locks.hint"));
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderRotationLocksSection(FlashReplayConfigV1 config, StudioMode mode) {
        final boolean open = ImGuiHelper.beginBrandedSectionCard(
            "Movement_RotationLocks",
            I18n.get("flashreplay.movement.rotation_locks"),
            ImGuiHelper.iconOrEmpty(ICON_ROTATION_LOCKS),
            sectionDefaultOpen(mode, Section.ROTATION_LOCKS));
        if (open) {
            final String lockRotationTooltip = I18n.get("flashreplay.movement.rotation_locks.tooltip");
            gridRow(
                I18n.get("flashreplay.movement.rotation_locks.lock_rotation"),
                () -> {
                    // Same toggle pattern as the axis locks: the stored yaw or pitch flag is
                    // inverted and saved only on a reported toggle.
                    if (lockCheckbox(I18n.get("flashreplay.movement.lock.yaw"), "##MovementLockYaw",
                        config.editorMovement.flightLockYaw, lockRotationTooltip, false)) {
                        config.editorMovement.flightLockYaw = !config.editorMovement.flightLockYaw;
                        config.delayedSaveToDefaultFolder();
                    }
                    if (lockCheckbox(I18n.get("flashreplay.movement.lock.pitch"), "##MovementLockPitch",
                        config.editorMovement.flightLockPitch, lockRotationTooltip, true)) {
                        config.editorMovement.flightLockPitch = !config.editorMovement.flightLockPitch;
                        config.delayedSaveToDefaultFolder();
                    }
                });
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderDirectionSection(FlashReplayConfigV1 config, StudioMode mode) {
        final boolean open = ImGuiHelper.beginBrandedSectionCard(
            "Movement_Direction",
            I18n.get("flashreplay.movement.direction"),
            ImGuiHelper.iconOrEmpty(ICON_DIRECTION),
            sectionDefaultOpen(mode, Section.DIRECTION));
        if (open) {
            gridRow(
                I18n.get("flashreplay.movement_direction"),
                () -> {
                    // The returned constant is compared by identity with the stored one, and only
                    // a different choice is written and saved.
                    final MovementDirection newDirection = ReplayUICombo.enumCombo(
                        "##MovementDirection",
                        config.editorMovement.flightDirection);
                    ImGuiHelper.tooltip(I18n.get("flashreplay.movement.direction.tooltip"));

                    if (newDirection != config.editorMovement.flightDirection) {
                        config.editorMovement.flightDirection = newDirection;
                        config.delayedSaveToDefaultFolder();
                    }
                });

            mutedHint(I18n.get("flashreplay.movement.direction.hint"));
        }
        ImGuiHelper.endBrandedSection();
    }

    /** Footer hint about saving. */
    private static void renderSaveFooter() {
        ImGui.spacing();
        // textDisabled draws the hint in the style's disabled text colour, below all the section
        // cards.
        ImGui.textDisabled(I18n.get("flashreplay.movement.footer_save_hint"));
    }

    /**
     * Render a two-column label/value row inside an already-entered section card,
     * with the label in a fixed-width column.
     */
    private static void gridRow(final String label, final Runnable control) {
        // Start X is recorded before the label so the control offset is measured from the row's
        // left edge, not from where the label ends; this keeps controls aligned across rows with
        // labels of different lengths.
        final float startX = ImGui.getCursorPosX();
        // Moves the label down by the frame padding so its baseline lines up with the framed
        // control on the same line.
        ImGui.alignTextToFramePadding();
        ImGuiHelper.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_MUTED);
        ImGui.textUnformatted(label);
        ImGuiHelper.popStyleColor();
        ImGui.sameLine(startX + ReplayUI.scaleUi(LABEL_COL_PX) + ReplayUI.scaleUi(LABEL_GAP_PX));
        // The width applies to the next item only, so the first widget the control draws fills the
        // rest of the row.
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        control.run();
    }

    /**
     * Render a lock checkbox with a tooltip and optional same-line flow.
     *
     * @param label label shown next to the checkbox.
     * @param id ImGui ID token.
     * @param value current checkbox state.
     * @param tooltipText tooltip body shown on hover.
     * @param sameLineIfFits when true, place the checkbox to the right of the previous one
     *                       if it fits within the available width.
     * @return true if the user toggled the checkbox this frame.
     */
    private static boolean lockCheckbox(
        final String label,
        final String id,
        final boolean value,
        final String tooltipText,
        final boolean sameLineIfFits) {
        if (sameLineIfFits) {
            ReplayUIButtons.sameLineIfFits(label);
        }
        final boolean toggled = ReplayUICheckbox.render(id, label, value);
        ImGuiHelper.tooltip(tooltipText);
        return toggled;
    }

    /** Dim informational hint. */
    private static void mutedHint(final String text) {
        ImGuiHelper.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_DISABLED);
        // textWrapped breaks the line at the right edge of the window, so long translated hints
        // stay inside the card.
        ImGui.textWrapped(text);
        ImGuiHelper.popStyleColor();
    }

}
