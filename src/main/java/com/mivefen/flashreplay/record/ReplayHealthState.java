/*
 * Health states ranked by severity: max keeps the more severe of two, and the classifier folds
 * each finding through it.
 */
package com.mivefen.flashreplay.record;

public enum ReplayHealthState {
    OK(0),
    WARNING(1),
    RECOVERABLE(2),
    DAMAGED(3),
    UNSUPPORTED(4),
    MISSING_SOURCE(5);

    private final int severity;

    ReplayHealthState(int severity) {
        this.severity = severity;
    }

    ReplayHealthState max(ReplayHealthState other) {
        // On a tie this is returned, so equal states combine to the same constant.
        return other.severity > this.severity ? other : this;
    }

    public boolean canOpenWithoutRepair() {
        return this == OK || this == WARNING;
    }

    public String userFacingLabel() {
        return switch (this) {
            case OK -> "OK";
            case WARNING -> "WARNINGS";
            // RECOVERABLE and DAMAGED share one label, though only DAMAGED is the worse of the
            // two.
            case RECOVERABLE, DAMAGED -> "DAMAGED";
            case UNSUPPORTED, MISSING_SOURCE -> "UNREADABLE";
        };
    }
}
