package com.mivefen.flashreplay.configuration;

/**
 * How Flash Replay should handle <em>this</em> server with respect to automatic recording.
 *
 * <p>
 * The four values are mutually exclusive and exhaustive — exactly one is in effect for a server — so automation can
 * be decided from this one field.
 *
 * <ul>
 * <li>{@link #MANUAL} — the user records on demand</li>
 * <li>{@link #AUTO} — a recording may start automatically</li>
 * <li>{@link #INSTANT} — a recording may start automatically</li>
 * <li>{@link #OFF} — automatic start is blocked</li>
 * </ul>
 */
public enum ServerRecordingPolicy {
  /** Automatic recording is blocked for this server. */
  OFF,

  /** Never record automatically; the user must record on demand. */
  MANUAL,

  /** Allows an automatic recording to start. */
  AUTO,

  /** Allows an automatic recording to start. */
  INSTANT;

  /** The policy newly-joined servers start with. */
  public static final ServerRecordingPolicy DEFAULT = MANUAL;

  /**
   * True only for AUTO and INSTANT. MANUAL is false here and in blocksAutomaticStart, so the two
   * methods are not negations of each other.
   */
  public boolean allowsAutomaticStart() {
    return this == AUTO || this == INSTANT;
  }

  /**
   * Only OFF blocks; MANUAL neither allows nor blocks.
   */
  public boolean blocksAutomaticStart() {
    return this == OFF;
  }
}
