/*
 * Holds a fixed table of export resolutions in three aspect families and maps between them, a
 * combo box selection and a two-element width/height array. Combo position 0 is the custom entry
 * and preset i sits at position i + 1, a convention that comboLabels, comboIndexForLabel, match,
 * presetForComboIndex and applySelection all rely on. Only 16:9 presets can also be used rotated
 * for vertical shorts, which match detects and applySelection writes.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.combo_options.AspectRatio;

import java.util.List;
import java.util.Optional;

final class ExportResolutionPreset {

	private static final String CUSTOM_LABEL = "Custom";
	/**
	 * The list order sets the combo positions and decides which preset match reports first, so
	 * inserting or reordering entries shifts every stored combo index.
	 */
	private static final List<Preset> PRESETS = List.of(
		new Preset("6K", Family.STANDARD_16_9, 5760, 3240),
		new Preset("5K", Family.STANDARD_16_9, 5120, 2880),
		new Preset("4K", Family.STANDARD_16_9, 3840, 2160),
		new Preset("1440p", Family.STANDARD_16_9, 2560, 1440),
		new Preset("1080p", Family.STANDARD_16_9, 1920, 1080),
		new Preset("720p", Family.STANDARD_16_9, 1280, 720),
		new Preset("6K DCI", Family.CINEMA_DCI_1_89, 6144, 3240),
		new Preset("5.7K DCI", Family.CINEMA_DCI_1_89, 5760, 3038),
		new Preset("5K DCI", Family.CINEMA_DCI_1_89, 5120, 2700),
		new Preset("4K DCI", Family.CINEMA_DCI_1_89, 4096, 2160),
		new Preset("3K DCI", Family.CINEMA_DCI_1_89, 3200, 1688),
		new Preset("2K DCI", Family.CINEMA_DCI_1_89, 2048, 1080),
		new Preset("1080p DCI", Family.CINEMA_DCI_1_89, 1920, 1012),
		new Preset("6K UW", Family.ULTRAWIDE_21_9, 6144, 2592),
		new Preset("5K UW", Family.ULTRAWIDE_21_9, 5120, 2160),
		new Preset("4K UW", Family.ULTRAWIDE_21_9, 3840, 1620),
		new Preset("2.5K UW", Family.ULTRAWIDE_21_9, 2560, 1080),
		new Preset("1080p UW", Family.ULTRAWIDE_21_9, 1920, 810)
	);
	private static final String[] COMBO_LABELS = buildComboLabels();

	private ExportResolutionPreset() {
	}

	static List<Preset> presets() {
		return PRESETS;
	}

	/**
	 * Returns a copy so callers cannot alter the shared label array.
	 */
	static String[] comboLabels() {
		return COMBO_LABELS.clone();
	}

	/**
	 * Compares only the short preset label, such as 1080p, not the full combo text; an unknown
	 * label gives 0, the custom entry.
	 */
	static int comboIndexForLabel(String label) {
		for (int i = 0; i < PRESETS.size(); i++) {
			if (PRESETS.get(i).label().equals(label)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Scans in table order, testing each preset as given and then rotated. For example, 1080 by
	 * 1920 matches 1080p at combo index 5 with shorts set, while a rotated DCI or ultrawide size
	 * gives an empty result.
	 */
	static Optional<Match> match(int[] resolution) {
		if (resolution == null || resolution.length < 2) {
			return Optional.empty();
		}
		int width = resolution[0];
		int height = resolution[1];
		for (int i = 0; i < PRESETS.size(); i++) {
			Preset preset = PRESETS.get(i);
			if (preset.width() == width && preset.height() == height) {
				return Optional.of(new Match(i + 1, preset, false));
			}
			if (preset.supportsShorts() && preset.width() == height && preset.height() == width) {
				return Optional.of(new Match(i + 1, preset, true));
			}
		}
		return Optional.empty();
	}

	static Preset presetForComboIndex(int comboIndex) {
		if (comboIndex <= 0 || comboIndex > PRESETS.size()) {
			return null;
		}
		return PRESETS.get(comboIndex - 1);
	}

	/**
	 * Writes the preset size into resolution in place. Index 0 or an out-of-range index leaves the
	 * array untouched, and shorts on a non-16:9 preset falls back to landscape.
	 */
	static void applySelection(int comboIndex, boolean shorts, int[] resolution) {
		Preset preset = presetForComboIndex(comboIndex);
		if (preset == null || resolution == null || resolution.length < 2) {
			return;
		}
		boolean vertical = shorts && preset.supportsShorts();
		resolution[0] = vertical ? preset.height() : preset.width();
		resolution[1] = vertical ? preset.width() : preset.height();
	}

	private static String[] buildComboLabels() {
		String[] labels = new String[PRESETS.size() + 1];
		labels[0] = CUSTOM_LABEL;
		for (int i = 0; i < PRESETS.size(); i++) {
			Preset preset = PRESETS.get(i);
			// For the fifth preset this yields the text Standard 16:9 / 1080p - 1920x1080 at combo
			// index 5.
			labels[i + 1] = preset.family().label() + " / " + preset.label() + " - " + preset.width() + "x" + preset.height();
		}
		return labels;
	}

	enum Family {
		STANDARD_16_9("Standard 16:9", AspectRatio.ASPECT_16_9),
		CINEMA_DCI_1_89("Cinema DCI 1.89:1", AspectRatio.ASPECT_189_1),
		ULTRAWIDE_21_9("Ultra Wide 21:9", AspectRatio.ASPECT_21_9);

		private final String label;
		private final AspectRatio aspectRatio;

		Family(String label, AspectRatio aspectRatio) {
			this.label = label;
			this.aspectRatio = aspectRatio;
		}

		String label() {
			return this.label;
		}

		AspectRatio aspectRatio() {
			return this.aspectRatio;
		}
	}

	record Preset(String label, Family family, int width, int height) {
		boolean supportsShorts() {
			return this.family == Family.STANDARD_16_9;
		}
	}

	record Match(int comboIndex, Preset preset, boolean shorts) {
		AspectRatio aspectRatio() {
			// A rotated match reports 9:16 regardless of its family ratio.
			return this.shorts ? AspectRatio.ASPECT_9_16 : this.preset.family().aspectRatio();
		}
	}
}
