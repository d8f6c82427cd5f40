/*
 * Picks the first reason, if any, that blocks approving a deliverable, from output availability,
 * export status and validation result.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.Objects;

/**
 * Central eligibility for approving an export deliverable.
 */
public final class ExportReviewApprovalPolicy {

	private ExportReviewApprovalPolicy() {
	}

	public static ApprovalBlocker assess(ExportDeliverable deliverable, ExportOutputAvailability availability) {
		Objects.requireNonNull(deliverable, "deliverable");
		Objects.requireNonNull(availability, "availability");
		// Checks run in a fixed order and the first failing one is returned, so a missing output
		// hides a failed export or validation.
		if (!availability.available()) {
			return ApprovalBlocker.OUTPUT_MISSING;
		}
		if (deliverable.status() != ExportDeliverableStatus.SUCCEEDED) {
			return ApprovalBlocker.EXPORT_NOT_SUCCEEDED;
		}
		// Only PASSED qualifies; a WARNING validation report also blocks approval.
		if (deliverable.validationReport().status() != ExportValidationReport.Status.PASSED) {
			return ApprovalBlocker.VALIDATION_NOT_PASSED;
		}
		return ApprovalBlocker.NONE;
	}

	public enum ApprovalBlocker {
		NONE,
		NO_LATEST,
		OUTPUT_MISSING,
		EXPORT_NOT_SUCCEEDED,
		VALIDATION_NOT_PASSED
	}
}
