/*
 * Compares a cold reference fingerprint against a snapshot-restored fingerprint and collects each
 * disagreement as a kind plus a path, without keeping any payload bytes. compare returns
 * INCOMPLETE when either side is null. Otherwise it checks the format version and snapshot origin,
 * then each snapshot source and payload section in enum order, then blob store keys in sorted
 * order. It reports EXACT if nothing differed and MISMATCH otherwise. Callers read exactMatch,
 * indicatesRestoreDrift, requiresColdFallback or a truncated summary to decide whether the restore
 * can be kept.
 */
package com.mivefen.flashreplay.playback.seek;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Bounded comparison between a cold fingerprint and a snapshot-restored fingerprint.
 *
 * <p>The report names the divergent part by path rather than storing payload bytes, telling the
 * caller which part of the restore disagreed with the cold reference.
 */
public record FastSeekParityReport(Status status, List<Difference> differences) {
  /**
   * compare produces EXACT or MISMATCH when both fingerprints are present, and INCOMPLETE when
   * either one is null.
   */
  public enum Status {
    EXACT,
    MISMATCH,
    INCOMPLETE
  }

  public enum DifferenceKind {
    FINGERPRINT_MISSING,
    PAYLOAD_FORMAT_MISMATCH,
    SNAPSHOT_ORIGIN_MISMATCH,
    SNAPSHOT_SOURCE_MISSING,
    SNAPSHOT_SOURCE_EXTRA,
    PAYLOAD_SECTION_MISSING,
    PAYLOAD_SECTION_EXTRA,
    PAYLOAD_SECTION_MISMATCH,
    BLOB_FINGERPRINT_MISSING,
    BLOB_FINGERPRINT_EXTRA,
    BLOB_FINGERPRINT_MISMATCH
  }

  /**
   * compare only uses the two-argument form, so every difference it reports has an empty detail.
   */
  public record Difference(DifferenceKind kind, String path, String detail) {
    public Difference(DifferenceKind kind, String path) {
      this(kind, path, "");
    }

    public Difference {
      kind = Objects.requireNonNull(kind, "kind");
      // Whitespace-only paths are rejected too, because summary prints the path as the only
      // pointer to the part that diverged.
      if (path == null || path.isBlank()) {
        throw new IllegalArgumentException("Fast seek parity difference path must not be blank");
      }
      detail = Objects.requireNonNull(detail, "detail");
    }
  }

  public FastSeekParityReport {
    status = Objects.requireNonNull(status, "status");
    // List.copyOf gives an unmodifiable copy and throws on a null list or a null element, so later
    // mutation of the caller's list cannot change the report.
    differences = List.copyOf(differences);
  }

  public static FastSeekParityReport compare(
      FastSeekStateFingerprint expected,
      FastSeekStateFingerprint actual) {
    var differences = new ArrayList<Difference>();
    // A null side stops the comparison with one FINGERPRINT_MISSING entry, so an INCOMPLETE report
    // is never counted as drift but still forces a cold fallback.
    if (expected == null || actual == null) {
      differences.add(new Difference(DifferenceKind.FINGERPRINT_MISSING, "fingerprint"));
      return new FastSeekParityReport(Status.INCOMPLETE, differences);
    }

    // The order of these checks fixes the order of the differences, and summary shows them front
    // to back when it truncates.
    compareScalar(differences, expected.payloadFormatVersion(), actual.payloadFormatVersion(),
        DifferenceKind.PAYLOAD_FORMAT_MISMATCH, "payload.formatVersion");
    compareScalar(differences, expected.snapshotOrigin(), actual.snapshotOrigin(),
        DifferenceKind.SNAPSHOT_ORIGIN_MISMATCH, "payload.snapshotOrigin");
    compareSources(differences, expected.snapshotSources(), actual.snapshotSources());
    comparePayloadSections(
        differences, expected.payloadSectionHashes(), actual.payloadSectionHashes());
    compareBlobFingerprints(
        differences, expected.blobFingerprintsByStoreKey(), actual.blobFingerprintsByStoreKey());

    return new FastSeekParityReport(
        differences.isEmpty() ? Status.EXACT : Status.MISMATCH, differences);
  }

  public boolean exactMatch() {
    // Both conditions are needed, because the public constructor accepts an EXACT status together
    // with a non-empty difference list.
    return status == Status.EXACT && differences.isEmpty();
  }

  /**
   * True when both sides were complete but disagreed. An incomplete comparison is not drift.
   */
  public boolean indicatesRestoreDrift() {
    return status == Status.MISMATCH;
  }

  /**
   * Every non-exact outcome, including INCOMPLETE, requires the cold path.
   */
  public boolean requiresColdFallback() {
    return !exactMatch();
  }

  /**
   * For example, with three differences and maxDifferences 2, the summary is "MISMATCH
   * [PAYLOAD_SECTION_MISMATCH x; BLOB_FINGERPRINT_EXTRA blob.k; +1 more]". A limit of zero or less
   * returns only the status name.
   */
  public String summary(int maxDifferences) {
    if (differences.isEmpty() || maxDifferences <= 0) {
      return status.name();
    }
    int emitted = Math.min(maxDifferences, differences.size());
    var builder = new StringBuilder(status.name()).append(" [");
    for (int i = 0; i < emitted; i++) {
      if (i > 0) {
        builder.append("; ");
      }
      var difference = differences.get(i);
      builder.append(difference.kind().name()).append(' ').append(difference.path());
      // The detail is added in parentheses only when it is non-blank, and compare's own entries
      // never have one.
      if (!difference.detail().isBlank()) {
        builder.append(" (").append(difference.detail()).append(')');
      }
    }
    if (differences.size() > emitted) {
      builder.append("; +").append(differences.size() - emitted).append(" more");
    }
    return builder.append(']').toString();
  }

  private static void compareScalar(
      List<Difference> differences,
      Object expected,
      Object actual,
      DifferenceKind kind,
      String path) {
    // Objects.equals treats two nulls as equal, so a value absent on both sides is not reported.
    if (!Objects.equals(expected, actual)) {
      differences.add(new Difference(kind, path));
    }
  }

  private static void compareSources(
      List<Difference> differences,
      EnumSet<KeyframeSnapshotSource> expected,
      EnumSet<KeyframeSnapshotSource> actual) {
    // Walking every enum constant keeps the output order stable. Both sets must be non-null,
    // because contains is called on each one.
    for (var source : KeyframeSnapshotSource.values()) {
      boolean expectedPresent = expected.contains(source);
      boolean actualPresent = actual.contains(source);
      if (expectedPresent && !actualPresent) {
        differences.add(new Difference(DifferenceKind.SNAPSHOT_SOURCE_MISSING, "source." + source.name()));
      } else if (!expectedPresent && actualPresent) {
        differences.add(new Difference(DifferenceKind.SNAPSHOT_SOURCE_EXTRA, "source." + source.name()));
      }
    }
  }

  private static void comparePayloadSections(
      List<Difference> differences,
      Map<FastSeekStateFingerprint.PayloadSection, String> expected,
      Map<FastSeekStateFingerprint.PayloadSection, String> actual) {
    for (var section : FastSeekStateFingerprint.PayloadSection.values()) {
      String expectedHash = expected.get(section);
      String actualHash = actual.get(section);
      // A section hashed on neither side is not part of either payload and is skipped.
      if (expectedHash == null && actualHash == null) {
        continue;
      }
      if (expectedHash != null && actualHash == null) {
        differences.add(new Difference(DifferenceKind.PAYLOAD_SECTION_MISSING, section.reportKey()));
      } else if (expectedHash == null) {
        differences.add(new Difference(DifferenceKind.PAYLOAD_SECTION_EXTRA, section.reportKey()));
      } else if (!expectedHash.equals(actualHash)) {
        differences.add(new Difference(DifferenceKind.PAYLOAD_SECTION_MISMATCH, section.reportKey()));
      }
    }
  }

  private static void compareBlobFingerprints(
      List<Difference> differences,
      Map<String, String> expected,
      Map<String, String> actual) {
    // The TreeSet union covers store keys found on either side and sorts them, so blob differences
    // come out in lexical key order regardless of each map's iteration order.
    var keys = new TreeSet<String>();
    keys.addAll(expected.keySet());
    keys.addAll(actual.keySet());
    for (String storeKey : keys) {
      String expectedHash = expected.get(storeKey);
      String actualHash = actual.get(storeKey);
      if (expectedHash != null && actualHash == null) {
        differences.add(new Difference(DifferenceKind.BLOB_FINGERPRINT_MISSING, "blob." + storeKey));
      } else if (expectedHash == null) {
        differences.add(new Difference(DifferenceKind.BLOB_FINGERPRINT_EXTRA, "blob." + storeKey));
      } else if (!expectedHash.equals(actualHash)) {
        differences.add(new Difference(DifferenceKind.BLOB_FINGERPRINT_MISMATCH, "blob." + storeKey));
      }
    }
  }
}
