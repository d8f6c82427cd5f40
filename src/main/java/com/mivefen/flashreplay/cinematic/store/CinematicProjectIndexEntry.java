/*
 * One index row linking a source replay to the project that uses it, with cached project details.
 */
package com.mivefen.flashreplay.cinematic.store;

import java.util.UUID;

public class CinematicProjectIndexEntry {
  public UUID projectId;
  public UUID replayUuid;
  public String name;
  public long revision;
  public String lastKnownPath;
  public long updatedAtEpochMs;
}
