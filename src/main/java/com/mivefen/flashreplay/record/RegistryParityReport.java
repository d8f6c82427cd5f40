/*
 * A process-wide list of per-registry rows describing how captured registry ids were restored,
 * with helpers to clear, append, snapshot and render it. Rows live in a synchronized list, and
 * every reader that iterates locks the list first.
 */
package com.mivefen.flashreplay.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class RegistryParityReport {
    /**
     * A row is clean when no holes are missing; shifted and local-only counts do not affect it.
     */
    public record Row(String registry, int captured, int placed, int shifted, int missingHoles, int appendedLocalOnly) {
        public boolean clean() {
            return missingHoles == 0;
        }
    }

    private static final List<Row> rows = Collections.synchronizedList(new ArrayList<>());

    private RegistryParityReport() {
    }

    public static void clear() {
        rows.clear();
    }

    public static void add(Row row) {
        rows.add(row);
    }

    /**
     * Copies under the list's own lock, because iterating a synchronized list is not atomic by
     * itself.
     */
    public static List<Row> rows() {
        synchronized (rows) {
            return List.copyOf(rows);
        }
    }

    /**
     * Sums each column across all rows under the lock, and registries is just the row count. Two
     * rows with shifted 3 and 1 give registries=2 and shifted=4.
     */
    public static String summaryLine() {
        int registries = 0;
        int shifted = 0;
        int missing = 0;
        int appended = 0;
        synchronized (rows) {
            for (Row row : rows) {
                registries++;
                shifted += row.shifted();
                missing += row.missingHoles();
                appended += row.appendedLocalOnly();
            }
        }
        return String.format(Locale.ROOT,
                "[Flash Replay] Registry parity: %d registries restored, shifted=%d, missing=%d, localOnly=%d",
                registries, shifted, missing, appended);
    }

    /**
     * Puts the summary line first, then one indented line per row with the registry name padded to
     * 40 characters. The rows come from a snapshot taken after the summary was computed.
     */
    public static String toReportText() {
        StringBuilder sb = new StringBuilder(summaryLine()).append('\n');
        for (Row row : rows()) {
            sb.append(String.format(Locale.ROOT, "  %-40s captured=%d placed=%d shifted=%d missing=%d localOnly=%d%n",
                    row.registry(), row.captured(), row.placed(), row.shifted(), row.missingHoles(), row.appendedLocalOnly()));
        }
        return sb.toString();
    }
}
