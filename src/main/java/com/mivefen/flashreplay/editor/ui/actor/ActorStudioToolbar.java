/*
 * Draws the actor studio toolbar through ImGui on each render call, in this order: history, tool
 * mode, transform options, write target, actor actions, and a selection readout, with dividers
 * that let groups wrap onto new rows. Buttons read and change the shared ActorToolModeService
 * instance and the panel's ActorSelectionModel. Scene changes go through ActorSceneAccess,
 * ActorCommandHistory and ActorClipboard. Duplicate, delete, copy, cut, paste and place are
 * disabled while a gizmo transform session is active, and a static flag records when that disabled
 * state was drawn while a selection existed.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.windows.ActorTransformGizmo;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiFocusedFlags;
import imgui.lordbanana.flag.ImGuiHoveredFlags;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

public final class ActorStudioToolbar {

	/**
	 * Glyph strings are passed through badge, so each label falls back to plain text when the font
	 * cannot draw the glyph.
	 */
	private static final String ICON_UNDO = "\ue166";
	private static final String ICON_REDO = "\ue15a";

	/** Icon glyphs for the responsive badges. */
	private static final String ICON_SPACE_LOCAL = "\ue3b4";
	/** The global (world-axis) space badge. */
	private static final String ICON_SPACE_GLOBAL = "\ue80b";
	private static final String ICON_SNAP = "\ue53b";
	private static final String ICON_PIVOT = "\ue3c2";
	private static final String ICON_DUPLICATE = "\ue148";
	private static final String ICON_DELETE = "\ue872";
	private static final String ICON_COPY = "\ue14d";
	private static final String ICON_CUT = "\ue14d";
	private static final String ICON_PASTE = "\ue53b";
	/** The selection readout badge. */
	private static final String ICON_SELECTION = "\ue55a";
	/**
	 * Set only by renderActorActionsGroup and cleared only by
	 * resetRuntimeSmokeRenderedDisabledDestructiveActions, so it reports whether any frame since
	 * the last reset drew the disabled state.
	 */
	private static boolean runtimeSmokeRenderedDisabledDestructiveActions;

	private ActorStudioToolbar() {
	}

	public static void resetRuntimeSmokeRenderedDisabledDestructiveActions() {
		runtimeSmokeRenderedDisabledDestructiveActions = false;
	}

	public static boolean hasRuntimeSmokeRenderedDisabledDestructiveActions() {
		return runtimeSmokeRenderedDisabledDestructiveActions;
	}

	/**
	 * A null state returns before anything is drawn, leaving all ImGui state untouched.
	 */
	public static void render(EditorState editorState) {
		if (editorState == null) {
			return;
		}
		ActorToolModeService tools = ActorToolModeService.INSTANCE;
		ActorSelectionModel selection = ActorPanelState.SELECTION;
		// Covers this window and its children, and is passed on so clipboard shortcuts can depend
		// on whether the toolbar's panel holds focus.
		boolean panelFocused = ImGui.isWindowFocused(ImGuiFocusedFlags.RootAndChildWindows);

		// Shortcuts run before the selection is read, and every button below then acts on that one
		// copied list for the rest of the frame.
		ActorClipboard.handleClipboardShortcuts(editorState, panelFocused);
		List<UUID> selected = selection.selected();

		renderHistoryGroup(editorState, tools, selected);
		// Each divider is given the first label of the following group, so the wrap decision is
		// based on that label's width.
		groupDivider(I18n.get("flashreplay.actor.toolbar.select"));
		renderToolModeGroup(tools);
		groupDivider(badge(ICON_SPACE_LOCAL, I18n.get("flashreplay.actor.toolbar.space.local")));
		renderTransformGroup(tools);
		groupDivider(I18n.get("flashreplay.actor.toolbar.write.label"));
		renderWriteTargetGroup(tools);
		groupDivider(badge(ICON_DUPLICATE, I18n.get("flashreplay.actor.toolbar.duplicate")));
		renderActorActionsGroup(editorState, selection, selected);
		renderSelectionReadout(editorState, selection, selected);
	}

	/** A faint separator between command groups; the next group wraps to a new row when it
	 *  does not fit on the current one. */
	private static void groupDivider(String nextFirstLabel) {
		ReplayUIButtons.sameLineIfTextFits(" \u2502 ");
		ImGui.textDisabled("\u2502");
		ReplayUIButtons.sameLineIfFits(nextFirstLabel);
	}

	/**
	 * Undo and redo both run inside ActorSceneAccess.mutate and pass setInfoOverlayShort as the
	 * callback that receives their messages.
	 */
	private static void renderHistoryGroup(EditorState editorState, ActorToolModeService tools, List<UUID> selected) {
		if (ReplayUIButtons.secondarySmallButton(badge(ICON_UNDO, I18n.get("flashreplay.actor.toolbar.undo")))) {
			ActorSceneAccess.mutate(editorState, scene -> scene.undo(ReplayUI::setInfoOverlayShort));
		}
		tooltip("flashreplay.actor.toolbar.undo.tip");
		String redoLabel = badge(ICON_REDO, I18n.get("flashreplay.actor.toolbar.redo"));
		ReplayUIButtons.sameLineIfFits(redoLabel);
		if (ReplayUIButtons.secondarySmallButton(redoLabel)) {
			ActorSceneAccess.mutate(editorState, scene -> scene.redo(ReplayUI::setInfoOverlayShort));
		}
		tooltip("flashreplay.actor.toolbar.redo.tip");
		ImGui.sameLine();
		// Example: in TRANSLATE mode with 3 actors selected, the status format receives
		// "TRANSLATE" and 3.
		ImGui.textDisabled(I18n.get("flashreplay.actor.toolbar.status", tools.mode().name(), selected.size()));
	}

	/**
	 * Before each mode button after the first, a fit check uses that button's label, so the row
	 * wraps between modes rather than inside one.
	 */
	private static void renderToolModeGroup(ActorToolModeService tools) {
		modeButton(tools, ActorToolModeService.ToolMode.SELECT, "flashreplay.actor.toolbar.select");
		ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.toolbar.move"));
		modeButton(tools, ActorToolModeService.ToolMode.TRANSLATE, "flashreplay.actor.toolbar.move");
		ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.toolbar.rotate"));
		modeButton(tools, ActorToolModeService.ToolMode.ROTATE, "flashreplay.actor.toolbar.rotate");
		ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.toolbar.scale"));
		modeButton(tools, ActorToolModeService.ToolMode.SCALE, "flashreplay.actor.toolbar.scale");
	}

	/** Space / axis / snap / pivot transform controls, disabled unless a transform tool is
	 *  active. They only change tool state, so they stay usable during a transform session. */
	private static void renderTransformGroup(ActorToolModeService tools) {
		// The same local flag decides both beginDisabled and endDisabled, so the pair stays
		// matched even if a click changes tool state mid-frame.
		boolean transforming = tools.isTransformTool();
		if (!transforming) {
			ImGui.beginDisabled();
		}
		boolean local = tools.space() == ActorToolModeService.TransformSpace.LOCAL;
		// Both the glyph and the text follow the current space, so the button shows the active
		// space rather than the one a click would switch to.
		String spaceGlyph = local ? ICON_SPACE_LOCAL : ICON_SPACE_GLOBAL;
		String spaceLabel = badge(spaceGlyph, I18n.get(local ? "flashreplay.actor.toolbar.space.local"
				: "flashreplay.actor.toolbar.space.global"));
		if (ReplayUIButtons.secondarySmallButton(spaceLabel)) {
			tools.toggleSpace();
		}
		tooltip("flashreplay.actor.toolbar.space.tip");

		axisButton(tools, ActorToolModeService.Axis.X, "X");
		axisButton(tools, ActorToolModeService.Axis.Y, "Y");
		axisButton(tools, ActorToolModeService.Axis.Z, "Z");

		String snapLabel = badge(ICON_SNAP, I18n.get(tools.snapEnabled() ? "flashreplay.actor.toolbar.snap.on"
				: "flashreplay.actor.toolbar.snap.off"));
		ReplayUIButtons.sameLineIfFits(snapLabel);
		// An enabled snap is drawn with the primary style and a disabled one with the secondary
		// style, the same active/inactive convention used by the mode and write buttons.
		boolean snapClicked = tools.snapEnabled() ? ReplayUIButtons.primarySmallButton(snapLabel)
				: ReplayUIButtons.secondarySmallButton(snapLabel);
		if (snapClicked) {
			tools.toggleSnap();
		}
		tooltip("flashreplay.actor.toolbar.snap.tip");

		// CENTER shows the center label, and any other pivot mode shows the primary label.
		String pivotLabel = badge(ICON_PIVOT, I18n.get(tools.pivotMode() == ActorToolModeService.PivotMode.CENTER
				? "flashreplay.actor.toolbar.pivot.center" : "flashreplay.actor.toolbar.pivot.primary"));
		ReplayUIButtons.sameLineIfFits(pivotLabel);
		if (ReplayUIButtons.secondarySmallButton(pivotLabel)) {
			tools.cyclePivotMode();
		}
		tooltip("flashreplay.actor.toolbar.pivot.tip");

		if (!transforming) {
			ImGui.endDisabled();
		}
	}

	/** The write targets as a segmented control. Offset is shown but always disabled. */
	private static void renderWriteTargetGroup(ActorToolModeService tools) {
		ImGui.textDisabled(I18n.get("flashreplay.actor.toolbar.write.label"));
		ImGui.sameLine();
		writeSegment(tools, ActorToolModeService.WriteTarget.STATIC, "flashreplay.actor.toolbar.write.static",
				"flashreplay.actor.toolbar.write.static.tip");
		ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.toolbar.write.keyframe"));
		writeSegment(tools, ActorToolModeService.WriteTarget.KEYFRAME, "flashreplay.actor.toolbar.write.keyframe",
				"flashreplay.actor.toolbar.write.keyframe.tip");
		ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.toolbar.write.offset"));
		// The button's click result is discarded. Its tooltip uses AllowWhenDisabled, because
		// hover queries on a disabled item would otherwise not show it.
		ImGui.beginDisabled();
		ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.toolbar.write.offset"));
		ImGui.endDisabled();
		ImGuiHelper.tooltip(I18n.get("flashreplay.actor.toolbar.write.offset.planned"), ImGuiHoveredFlags.AllowWhenDisabled);
	}

	/**
	 * Draws one segment, highlighting it with the primary style when it is the current write
	 * target; a click on it selects that target.
	 */
	private static void writeSegment(ActorToolModeService tools, ActorToolModeService.WriteTarget target,
			String labelKey, String tipKey) {
		String label = I18n.get(labelKey);
		boolean active = tools.writeTarget() == target;
		boolean clicked = active ? ReplayUIButtons.primarySmallButton(label)
				: ReplayUIButtons.secondarySmallButton(label);
		if (clicked) {
			tools.setWriteTarget(target);
		}
		tooltip(tipKey);
	}

	private static void renderActorActionsGroup(EditorState editorState, ActorSelectionModel selection, List<UUID> selected) {
		boolean hasSelection = !selected.isEmpty();
		boolean transformSessionActive = ActorTransformGizmo.isTransformSessionActive();
		// Requires a non-empty selection and no transform session in progress.
		boolean actorActionsEnabled = hasSelection && !transformSessionActive;
		if (hasSelection && transformSessionActive && !actorActionsEnabled) {
			runtimeSmokeRenderedDisabledDestructiveActions = true;
		}
		if (!actorActionsEnabled) {
			ImGui.beginDisabled();
		}
		// Each click is also checked against actorActionsEnabled, so an action never runs while
		// its group is marked disabled.
		if (ReplayUIButtons.secondarySmallButton(badge(ICON_DUPLICATE, I18n.get("flashreplay.actor.toolbar.duplicate")))
				&& actorActionsEnabled) {
			// The new copies replace the selection; when nothing was created, the existing
			// selection is kept.
			List<UUID> created = ActorCommandHistory.duplicateActors(editorState, selected);
			if (!created.isEmpty()) {
				selection.selectAll(created, ActorSelectionModel.Source.COMMAND);
			}
		}
		tooltip("flashreplay.actor.toolbar.duplicate.tip");
		String deleteLabel = badge(ICON_DELETE, I18n.get("flashreplay.actor.toolbar.delete"));
		ReplayUIButtons.sameLineIfFits(deleteLabel);
		if (ReplayUIButtons.dangerSmallButton(deleteLabel) && actorActionsEnabled) {
			ActorCommandHistory.deleteActors(editorState, selected);
			// The selection is cleared after the delete command, so it does not keep ids for
			// actors that were just removed.
			selection.clear(ActorSelectionModel.Source.COMMAND);
		}
		tooltip("flashreplay.actor.toolbar.delete.tip");

		// Copy / Cut / Paste sit beside the actor actions and share their enabled state.
		String copyLabel = badge(ICON_COPY, I18n.get("flashreplay.actor.toolbar.copy"));
		ReplayUIButtons.sameLineIfFits(copyLabel);
		if (ReplayUIButtons.secondarySmallButton(copyLabel) && actorActionsEnabled) {
			ActorClipboard.copy(selected);
		}
		tooltip("flashreplay.actor.toolbar.copy.tip");
		String cutLabel = badge(ICON_CUT, I18n.get("flashreplay.actor.toolbar.cut"));
		ReplayUIButtons.sameLineIfFits(cutLabel);
		if (ReplayUIButtons.secondarySmallButton(cutLabel) && actorActionsEnabled) {
			ActorClipboard.cut(selected);
		}
		tooltip("flashreplay.actor.toolbar.cut.tip");
		// The disabled block closes before paste, because paste has its own condition: it needs a
		// non-empty clipboard and no transform session, but no selection.
		if (!actorActionsEnabled) {
			ImGui.endDisabled();
		}
		boolean canPaste = !ActorClipboard.isEmpty() && !transformSessionActive;
		if (!canPaste) {
			ImGui.beginDisabled();
		}
		String pasteLabel = badge(ICON_PASTE, I18n.get("flashreplay.actor.toolbar.paste"));
		ReplayUIButtons.sameLineIfFits(pasteLabel);
		if (ReplayUIButtons.secondarySmallButton(pasteLabel) && canPaste) {
			List<UUID> pasted = ActorClipboard.paste(editorState);
			if (!pasted.isEmpty()) {
				selection.selectAll(pasted, ActorSelectionModel.Source.COMMAND);
			} else {
				// An empty paste result shows a short overlay and leaves the selection as it was.
				ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.toolbar.paste.none"));
			}
		}
		tooltip("flashreplay.actor.toolbar.paste.tip");
		if (!canPaste) {
			ImGui.endDisabled();
		}

		// The place button shares the actor-actions enabled state above.
		ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.placement.button"));
		ActorPlacementSection.renderPlaceButton(editorState, selected, actorActionsEnabled);
	}

	/** The selection readout beside the toolbar: the selected count, plus the primary actor's
	 *  name when it resolves to an actor with a non-blank name; otherwise the name is omitted. */
	private static void renderSelectionReadout(EditorState editorState, ActorSelectionModel selection, List<UUID> selected) {
		// Example: 2 selected with a primary named "Steve" uses the named format with 2 and
		// "Steve"; with no usable name, only the count format is used.
		String primaryName = primaryActorName(editorState, selection.primary());
		String text = primaryName == null
				? I18n.get("flashreplay.actor.toolbar.readout.count", selected.size())
				: I18n.get("flashreplay.actor.toolbar.readout.named", selected.size(), primaryName);
		String readout = badge(ICON_SELECTION, text);
		ReplayUIButtons.sameLineIfTextFits(readout);
		ImGui.textDisabled(readout);
		if (ImGui.isItemHovered()) {
			ImGui.setTooltip(I18n.get("flashreplay.actor.toolbar.readout.tip"));
		}
	}

	/**
	 * Looks the id up in a fresh actor snapshot and returns null for a null id, a missing actor,
	 * or a null or blank name.
	 */
	private static String primaryActorName(EditorState editorState, UUID primaryId) {
		if (primaryId == null) {
			return null;
		}
		Actor primary = ActorSceneAccess.find(ActorSceneAccess.snapshotActors(editorState), primaryId);
		if (primary == null || primary.displayName == null || primary.displayName.isBlank()) {
			return null;
		}
		return primary.displayName;
	}

	/**
	 * A click sets this mode even if it is already active; the active mode is drawn with the
	 * primary style.
	 */
	private static void modeButton(ActorToolModeService tools, ActorToolModeService.ToolMode mode, String labelKey) {
		String label = I18n.get(labelKey);
		boolean active = tools.mode() == mode;
		boolean clicked = active ? ReplayUIButtons.primarySmallButton(label) : ReplayUIButtons.secondarySmallButton(label);
		if (clicked) {
			tools.setMode(mode);
		}
	}

	/** One axis-lock toggle. The engaged state uses that axis's own colour. */
	private static void axisButton(ActorToolModeService tools, ActorToolModeService.Axis axis, String label) {
		ReplayUIButtons.sameLineIfFits(label);
		boolean active = tools.isAxisConstrained(axis);
		// An engaged axis is drawn in that axis's palette colour, and a click toggles its
		// constraint in the tool service.
		boolean clicked = active ? ReplayUIButtons.engagedSmallButton(label, axisColour(axis))
				: ReplayUIButtons.secondarySmallButton(label);
		if (clicked) {
			tools.toggleAxis(axis);
		}
		tooltip("flashreplay.actor.toolbar.axis.tip");
	}

	/**
	 * The switch covers X, Y and Z, the three axes this toolbar draws buttons for.
	 */
	private static int axisColour(ActorToolModeService.Axis axis) {
		return switch (axis) {
			case X -> ReplayUIPalette.AXIS_X;
			case Y -> ReplayUIPalette.AXIS_Y;
			case Z -> ReplayUIPalette.AXIS_Z;
		};
	}

	/** Icon glyph + text, with the text alone when the active font lacks the glyph. */
	private static String badge(String glyph, String text) {
		// Example: if the font lacks the glyph, the label is just "Undo"; otherwise it is the
		// glyph, two spaces, then "Undo".
		String covered = ImGuiHelper.iconOrEmpty(glyph);
		return covered.isEmpty() ? text : covered + "  " + text;
	}

	/**
	 * This must be called straight after the item it describes, because isItemHovered refers to
	 * the last item drawn.
	 */
	private static void tooltip(String key) {
		if (ImGui.isItemHovered()) {
			ImGui.setTooltip(I18n.get(key));
		}
	}
}
