/*
 * Turns an export deliverable's validation report and diagnostic warnings into a badge kind, a
 * short uppercase label and tooltip text for the Export Done window.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportValidationReport;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

record ExportDoneValidationSummary(ReplayUIStatusBadge.Kind kind, String label, String tooltip) {

	static ExportDoneValidationSummary from(@Nullable ExportDeliverable deliverable) {
		// A missing deliverable yields an error badge instead of a null.
		if (deliverable == null)
			return new ExportDoneValidationSummary(ReplayUIStatusBadge.Kind.ERROR, "CATALOG UNAVAILABLE",
					"Export completed, but the deliverable catalog could not be updated.");

		ExportValidationReport report = deliverable.validationReport();
		List<String> issues = report.issues();
		List<String> warnings = deliverable.diagnostics().warnings();
		// FAILED and WARNING count only report issues in the label, but their tooltips list issues
		// followed by warnings. PASSED and NOT_RUN tooltips carry only warnings, which is empty
		// when there are none.
		return switch (report.status()) {
			case FAILED -> new ExportDoneValidationSummary(ReplayUIStatusBadge.Kind.ERROR,
					countLabel(issues.size(), "ISSUE"), tooltip(issues, warnings));
			case WARNING -> new ExportDoneValidationSummary(ReplayUIStatusBadge.Kind.WARN,
					countLabel(issues.size(), "WARNING"), tooltip(issues, warnings));
			case PASSED -> warnings.isEmpty()
					? new ExportDoneValidationSummary(ReplayUIStatusBadge.Kind.OK, "QC PASS", "")
					: new ExportDoneValidationSummary(ReplayUIStatusBadge.Kind.OK, "QC PASS", tooltip(List.of(), warnings));
			case NOT_RUN -> new ExportDoneValidationSummary(ReplayUIStatusBadge.Kind.INFO, "QC NOT RUN",
					tooltip(List.of(), warnings));
		};
	}

	/**
	 * Maps a blank tooltip to null, so a pass with no warnings shows no tooltip.
	 */
	@Nullable String tooltipOrNull() {
		return tooltip.isBlank() ? null : tooltip;
	}

	/**
	 * Pluralises by appending S unless the count is exactly 1: 1 gives "1 ISSUE", while 0 or 3
	 * give "0 ISSUES" and "3 ISSUES".
	 */
	private static String countLabel(int count, String noun) {
		return count + " " + noun + (count == 1 ? "" : "S");
	}

	/**
	 * Joins the lines with newlines and no trailing separator; two empty lists give an empty
	 * string.
	 */
	private static String tooltip(List<String> issues, List<String> warnings) {
		List<String> lines = new ArrayList<>();
		lines.addAll(issues);
		lines.addAll(warnings);
		return String.join("\n", lines);
	}
}
