package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.editor.ui.ReplayUISlider;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ColorGrade;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;

import net.minecraft.client.resources.language.I18n;

/**
 * The Visuals Color Grade card: an Enabled checkbox, the five global grade floats
 * (Exposure/Temperature/Tint/Contrast/Saturation) rendered as one property grid, then a
 * reset button and a "Save as Look" button that hands over to {@link VisualsLookLibrary}.
 */
final class VisualsColorGrade {
	private VisualsColorGrade() {
		// stateless by contract
	}

	private static final String ICON_COLOR_GRADE = "\uE40A";

	/** A labelled float row: label key, slider min/max and accessors. */
	private record GradeRow(String labelKey, float min, float max,
							GradeGet get, GradeSet set) {}

	@FunctionalInterface
	private interface GradeGet {
		float read(ColorGrade grade);
	}

	@FunctionalInterface
	private interface GradeSet {
		void write(ColorGrade grade, float value);
	}

	/** The neutral grade — fallback read target when {@link ReplayVisuals#colorGrade} is null
	 *  (the section still renders its sliders at neutral values). */
	private static final ColorGrade NEUTRAL = new ColorGrade();

	/** The five global grade floats, in display order, with their slider ranges. */
	private static final GradeRow[] ROWS = {
			new GradeRow("flashreplay.visuals.color_grade.exposure", -4f, 4f,
					g -> g.exposure, (g, v) -> g.exposure = v),
			new GradeRow("flashreplay.visuals.color_grade.temperature", -1f, 1f,
					g -> g.temperature, (g, v) -> g.temperature = v),
			new GradeRow("flashreplay.visuals.color_grade.tint", -1f, 1f,
					g -> g.tint, (g, v) -> g.tint = v),
			new GradeRow("flashreplay.visuals.color_grade.contrast", 0f, 2f,
					g -> g.contrast, (g, v) -> g.contrast = v),
			new GradeRow("flashreplay.visuals.color_grade.saturation", 0f, 2f,
					g -> g.saturation, (g, v) -> g.saturation = v),
	};

	static void render(EditorState editorState, ReplayVisuals visuals, boolean defaultOpen) {
		boolean open = ImGuiHelper.beginBrandedSectionCard("Visuals_ColorGrade",
				I18n.get("flashreplay.visuals.color_grade.title"), ICON_COLOR_GRADE, defaultOpen);
		if (!open) {
			ImGuiHelper.endBrandedSection();
			return;
		}

		ColorGrade grade = visuals.colorGrade;
		// A missing grade counts as disabled.
		boolean enabled = grade != null && grade.enabled;
		if (ReplayUICheckbox.render("##Visuals_ColorGrade_Enabled",
				I18n.get("flashreplay.visuals.color_grade.enabled"), enabled)) {
			// The grade is created only when the checkbox is clicked, so untouched visuals keep a
			// null grade.
			if (grade == null) {
				grade = new ColorGrade();
				visuals.colorGrade = grade;
			}
			grade.enabled = !grade.enabled;
			editorState.markDirty();
			enabled = grade.enabled;
		}

		// Always render the five rows — with the neutral fallback when no grade exists yet — so the
		// card's layout is stable. When the grade is not enabled the sliders render disabled; the
		// reset button below is gated separately, on the grade not being neutral.
		ColorGrade boundGrade = grade;
		// These are effectively-final copies for the row lambdas, since grade and enabled may be
		// reassigned above and Java lambdas cannot capture them.
		boolean gradeOn = enabled;
		if (VisualsLayout.beginPropertyGrid("##Visuals_ColorGrade_Grid")) {
			for (GradeRow row : ROWS) {
				// The shared NEUTRAL instance is only ever read here, never written.
				float current = boundGrade != null ? row.get().read(boundGrade) : row.get().read(NEUTRAL);
				ReplayUIPropertyGrid.row(I18n.get(row.labelKey()), () -> {
					float result = ReplayUISlider.render("##Visuals_CG_" + row.labelKey(),
							"", current, row.min(), row.max(), "%.2f", VisualsLayout.controlWidth(), gradeOn);
					// The non-null check keeps writes off NEUTRAL, which is shared by every
					// render. gradeOn keeps a disabled grade unchanged.
					if (gradeOn && ReplayUISlider.changed(result) && boundGrade != null) {
						row.set().write(boundGrade, result);
						editorState.markDirty();
					}
				});
			}
			ReplayUIPropertyGrid.end();
		}

		// A null grade is passed through, and the reset then renders disabled.
		renderResetAffordance(editorState, boundGrade);
		renderSaveAsLookAffordance();
		ImGuiHelper.endBrandedSection();
	}

	/** The reset button, enabled only when a non-neutral grade exists. */
	private static void renderResetAffordance(EditorState editorState, ColorGrade grade) {
		boolean canReset = grade != null && !grade.isNeutral();
		if (!canReset) {
			ImGui.beginDisabled();
		}
		boolean clicked = ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.visuals.color_grade.reset"));
		if (!canReset) {
			ImGui.endDisabled();
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.color_grade.reset.tooltip"),
				ImGuiHoveredFlags.AllowWhenDisabled);
		// Both conditions are required, so a click on a disabled button changes nothing.
		if (clicked && canReset) {
			grade.resetValues();
			editorState.markDirty();
		}
	}

	/** The "Save as Look" button: asks the Look-library card to focus its save field; disabled with
	 *  an explanatory tooltip when there is no cinematic-runtime project to save into. */
	private static void renderSaveAsLookAffordance() {
		// "Project" here means that a CinematicRuntimeEditor backend is currently present.
		boolean hasProject = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).isPresent();
		if (!hasProject) {
			ImGui.beginDisabled();
		}
		boolean clicked = ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.visuals.color_grade.save_as_look"));
		if (!hasProject) {
			ImGui.endDisabled();
		}
		// When disabled, the tooltip explains why, using the same flag as the reset button.
		ImGuiHelper.tooltip(hasProject
						? I18n.get("flashreplay.visuals.color_grade.save_as_look.tooltip")
						: I18n.get("flashreplay.visuals.color_grade.save_as_look.no_project"),
				ImGuiHoveredFlags.AllowWhenDisabled);
		if (clicked && hasProject) {
			// This only asks the Look-library card to focus its save field; saving happens there.
			VisualsLookLibrary.requestFocusSaveField();
		}
	}
}
