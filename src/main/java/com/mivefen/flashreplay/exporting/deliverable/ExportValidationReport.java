/*
 * Records a validation outcome and its issues. NOT_RUN is the shared value for validation that has
 * not run, and null issues become an empty, unmodifiable list.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.List;

public record ExportValidationReport(
        int schemaVersion,
        Status status,
        List<String> issues) {
    public static final int SCHEMA_VERSION = 1;
    public static final ExportValidationReport NOT_RUN = new ExportValidationReport(
            SCHEMA_VERSION, Status.NOT_RUN, List.of());

    public ExportValidationReport {
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    public enum Status { NOT_RUN, PASSED, WARNING, FAILED }
}
