/*
 * Root object of the project index file: a schema version plus its list of rows.
 */
package com.mivefen.flashreplay.cinematic.store;

import java.util.ArrayList;
import java.util.List;

public class CinematicProjectIndex {
  public int schemaVersion = 1;
  public final List<CinematicProjectIndexEntry> entries = new ArrayList<>();
}
