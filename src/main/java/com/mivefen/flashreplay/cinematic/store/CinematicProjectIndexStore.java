/*
 * Keeps a JSON index in the projects directory that maps each source replay UUID to the cinematic
 * project using it, along with the project's name, its revision and the replay's last known path.
 * Every query or update reloads the whole index from disk. The load falls back to an
 * index.json.old sibling and then to an empty index. The index is changed in memory and written
 * back whole. Indexes are validated both when read and before being saved, so a file with an
 * unsupported schema or rows lacking ids is never returned or written.
 */
package com.mivefen.flashreplay.cinematic.store;

import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.SourceReplayRef;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Index that maps source replay UUIDs to their cinematic project. */
public class CinematicProjectIndexStore {
  /**
   * Cap on the index read size: 16 * 1024 * 1024 = 16,777,216 bytes.
   */
  static final int MAX_INDEX_JSON_BYTES = 16 * 1024 * 1024;

  private static final String INDEX_JSON = "index.json";
  private static final String OLD_SUFFIX = ".old";

  private final CinematicProjectStore projectStore;

  public CinematicProjectIndexStore(final CinematicProjectStore projectStore) {
    this.projectStore = projectStore;
  }

  public Path indexPath() {
    return this.projectStore.projectsDirectory().resolve(INDEX_JSON);
  }

  /** Loads the current index, recovering from the previous backup when needed. */
  public CinematicProjectIndex loadIndex() {
    // Any read, parse or validation failure makes readIndex return null, so the backup sibling is
    // tried next.
    final CinematicProjectIndex current = readIndex(this.indexPath());
    if (current != null) {
      return current;
    }

    final CinematicProjectIndex backup =
        readIndex(this.indexPath().resolveSibling(INDEX_JSON + OLD_SUFFIX));
    // With neither file usable, an empty schema-1 index is returned, so callers never get null;
    // saving it then replaces the unusable primary file.
    return backup == null ? new CinematicProjectIndex() : backup;
  }

  public void saveIndex(final CinematicProjectIndex index) {
    // Validation runs before writing, so an in-memory index with bad rows throws
    // IllegalArgumentException and never reaches the file.
    validateIndex(index);
    this.projectStore.writeJsonFile(
        this.indexPath(),
        FlashReplayGson.PRETTY.toJson(index)
    );
  }

  public Optional<CinematicProjectIndexEntry> findByReplayUuid(final UUID replayUuid) {
    Objects.requireNonNull(replayUuid);
    // Rereads the index from disk on every call and returns the first row whose replay UUID
    // matches.
    return this.loadIndex().entries.stream()
        .filter(entry -> replayUuid.equals(entry.replayUuid))
        .findFirst();
  }

  /** Replaces index rows for the project and every source replay it owns. */
  public void upsertProject(final CinematicProject project) {
    // All sources are checked before the index is loaded, so a project with no sources, a null
    // replay UUID or the same replay twice throws without touching the file.
    if (project.sources.isEmpty()) {
      throw new IllegalArgumentException("Cannot index a cinematic project without a source replay");
    }

    final Set<UUID> replayUuids = new HashSet<>();
    for (final SourceReplayRef source : project.sources) {
      if (source.replayUuid == null) {
        throw new IllegalArgumentException("Cannot index a cinematic project without a replay UUID");
      }
      if (!replayUuids.add(source.replayUuid)) {
        throw new IllegalArgumentException("Cannot index duplicate replay UUID: " + source.replayUuid);
      }
    }

    final CinematicProjectIndex index = this.loadIndex();
    // Drops every row of this project and every row for any of its replays, even one owned by
    // another project. Example: for project P with sources A and B, the rows (P,A), (P,C) and
    // (Q,B) are all removed, and then (P,A) and (P,B) are added. Replay C ends up unindexed, and B
    // moves from Q to P.
    index.entries.removeIf(
        entry -> project.projectId.equals(entry.projectId)
            || replayUuids.contains(entry.replayUuid)
    );

    // One timestamp is shared by all rows written in this call.
    final long updatedAtEpochMs = System.currentTimeMillis();
    for (final SourceReplayRef source : project.sources) {
      final CinematicProjectIndexEntry entry = new CinematicProjectIndexEntry();
      entry.projectId = project.projectId;
      entry.replayUuid = source.replayUuid;
      entry.name = project.name;
      entry.revision = project.revision;
      entry.lastKnownPath = source.lastKnownPath;
      entry.updatedAtEpochMs = updatedAtEpochMs;
      index.entries.add(entry);
    }

    this.saveIndex(index);
  }

  public void removeByReplayUuid(final UUID replayUuid) {
    Objects.requireNonNull(replayUuid);
    final CinematicProjectIndex index = this.loadIndex();
    // removeIf reports whether anything matched, so the file is rewritten only when a row was
    // actually removed.
    if (index.entries.removeIf(entry -> replayUuid.equals(entry.replayUuid))) {
      this.saveIndex(index);
    }
  }

  @Nullable
  private static CinematicProjectIndex readIndex(final Path path) {
    if (!Files.exists(path)) {
      return null;
    }

    try {
      final CinematicProjectIndex index = FlashReplayGson.COMPRESSED.fromJson(
          DurableFiles.readTextCapped(path, MAX_INDEX_JSON_BYTES),
          CinematicProjectIndex.class
      );
      validateIndex(index);
      return index;
    } catch (final Exception ignored) {
      return null;
    }
  }

  private static void validateIndex(final CinematicProjectIndex index) {
    if (index == null) {
      throw new IllegalArgumentException("Cinematic project index is null");
    }
    // Only schema version 1 is accepted; zero, negative and later versions are rejected.
    if (index.schemaVersion <= 0 || index.schemaVersion > 1) {
      throw new IllegalArgumentException("Unsupported cinematic project index schema " + index.schemaVersion);
    }

    for (final CinematicProjectIndexEntry entry : index.entries) {
      if (entry.projectId == null || entry.replayUuid == null) {
        throw new IllegalArgumentException("Cinematic project index entry is missing ids");
      }
    }
  }
}
