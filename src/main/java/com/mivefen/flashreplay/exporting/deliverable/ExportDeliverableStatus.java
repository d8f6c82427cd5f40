/*
 * Lifecycle states of an export deliverable; fromValidationReport maps a FAILED report to FAILED
 * and anything else, null included, to SUCCEEDED.
 */
package com.mivefen.flashreplay.exporting.deliverable;

public enum ExportDeliverableStatus {
    DRAFT,
    QUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    STALE,
    MISSING_SOURCE;

    public static ExportDeliverableStatus fromValidationReport(ExportValidationReport validationReport) {
        if (validationReport != null && validationReport.status() == ExportValidationReport.Status.FAILED) {
            return FAILED;
        }
        return SUCCEEDED;
    }
}
