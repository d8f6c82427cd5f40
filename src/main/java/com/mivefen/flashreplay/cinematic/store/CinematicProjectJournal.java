/*
 * Makes multi-file saves recoverable by journaling them under a .journal directory in the projects
 * directory. Each save gets a directory named by a random UUID, holding a manifest and staged
 * copies of the new project and, for combined saves, the take state. The manifest is rewritten
 * with the next phase after each publish step, and the directory is deleted once every step has
 * succeeded. If the process dies mid-save, recover replays each leftover directory from its staged
 * files, comparing revisions so an older staged project never overwrites a newer one on disk. A
 * save that throws in-process deletes its directory and restores the project's in-memory revision
 * before rethrowing.
 */
package com.mivefen.flashreplay.cinematic.store;

import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectValidator;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Write-ahead journal for complete project+take+index updates and project-only updates.
 * <p>Manifest parsing is capped.
 */
final class CinematicProjectJournal {
  private static final int SCHEMA_VERSION = 1;
  /**
   * Manifest read cap: 1024 * 1024 = 1,048,576 bytes.
   */
  private static final int MAX_MANIFEST_JSON_BYTES = 1024 * 1024;
  private static final String MANIFEST_JSON = "manifest.json";
  private static final String STAGED_PROJECT_JSON = "project.json";
  private static final String STAGED_TAKE_JSON = "take.editor_state.json";
  private static final String TYPE_SAVE_PROJECT_TAKE_INDEX = "SAVE_PROJECT_TAKE_INDEX";
  private static final String TYPE_SAVE_PROJECT = "SAVE_PROJECT";

  private final CinematicProjectStore projectStore;

  CinematicProjectJournal(final CinematicProjectStore projectStore) {
    this.projectStore = projectStore;
  }

  void recover(final CinematicProjectIndexStore indexStore) {
    final Path journalDir = this.journalDirectory();
    // No journal directory means there are no interrupted saves to replay.
    if (!Files.isDirectory(journalDir)) {
      return;
    }

    try (final Stream<Path> txDirs = Files.list(journalDir)) {
      txDirs
          .filter(Files::isDirectory)
          .sorted(Comparator.comparing(Path::toString))
          .forEach(path -> this.recoverTransaction(path, indexStore));
    } catch (final IOException ignored) {
      // Nothing to replay if the journal directory itself cannot be read.
    }
  }

  void saveProjectTakeAndIndex(
      final CinematicProject project,
      final CinematicTake take,
      final String takeJson,
      final CinematicProjectIndexStore indexStore
  ) {
    // Ensured before revising and validating, so the take's editor state reference is already set
    // in the project that is validated, staged and published.
    take.ensureEditorStateRef();
    // Kept so the in-memory revision can be rolled back if any write below throws.
    final long previousRevision = project.revision;
    project.markRevised();
    CinematicProjectValidator.validate(project);

    final UUID txId = UUID.randomUUID();
    final Path txDir = this.journalDirectory().resolve(txId.toString());
    final Path stagedProject = txDir.resolve(STAGED_PROJECT_JSON);
    final Path stagedTake = txDir.resolve(STAGED_TAKE_JSON);
    // Built after markRevised, so targetRevision holds the revised value.
    final Manifest manifest = Manifest.begin(txId, project, take);

    try {
      // The manifest is written first. If a crash follows before both staged files exist, recovery
      // finds them missing, re-indexes the project already on disk and discards the directory.
      this.projectStore.writeJsonFile(
          txDir.resolve(MANIFEST_JSON),
          FlashReplayGson.PRETTY.toJson(manifest)
      );
      this.projectStore.writeJsonFile(stagedTake, takeJson);
      this.projectStore.writeJsonFile(
          stagedProject,
          FlashReplayGson.PRETTY.toJson(project)
      );
      // From here on, recovery has complete staged copies and can finish the save by republishing
      // take, project and index.
      writePhase(txDir, manifest, Phase.STAGED);

      // Take state is published before the project file. A crash between the two leaves the older
      // project on disk, and recovery republishes both because the staged revision is not lower.
      this.projectStore.writeJsonFile(takePath(project, take), takeJson);
      writePhase(txDir, manifest, Phase.TAKE_PUBLISHED);

      this.projectStore.writeJsonFile(
          this.projectPath(project.projectId),
          FlashReplayGson.PRETTY.toJson(project)
      );
      writePhase(txDir, manifest, Phase.PROJECT_PUBLISHED);

      // Index rows are rewritten only after both files are published, from the same project
      // object.
      indexStore.upsertProject(project);
      writePhase(txDir, manifest, Phase.INDEX_PUBLISHED);
      deleteTransaction(txDir);
    } catch (final RuntimeException e) {
      deleteTransaction(txDir);
      project.revision = previousRevision;
      throw e;
    }
  }

  /**
   * Same protocol without take state or index: manifest, staged project, STAGED, published
   * project, PROJECT_PUBLISHED, then cleanup.
   */
  void saveProject(final CinematicProject project) {
    final long previousRevision = project.revision;
    project.markRevised();
    CinematicProjectValidator.validate(project);

    final UUID txId = UUID.randomUUID();
    final Path txDir = this.journalDirectory().resolve(txId.toString());
    final Path stagedProject = txDir.resolve(STAGED_PROJECT_JSON);
    final Manifest manifest = Manifest.beginProject(txId, project);

    try {
      this.projectStore.writeJsonFile(
          txDir.resolve(MANIFEST_JSON),
          FlashReplayGson.PRETTY.toJson(manifest)
      );
      this.projectStore.writeJsonFile(stagedProject, FlashReplayGson.PRETTY.toJson(project));
      writePhase(txDir, manifest, Phase.STAGED);
      this.projectStore.writeJsonFile(
          this.projectPath(project.projectId),
          FlashReplayGson.PRETTY.toJson(project)
      );
      writePhase(txDir, manifest, Phase.PROJECT_PUBLISHED);
      deleteTransaction(txDir);
    } catch (final RuntimeException e) {
      deleteTransaction(txDir);
      project.revision = previousRevision;
      throw e;
    }
  }

  Path journalDirectory() {
    return this.projectStore.projectsDirectory().resolve(".journal");
  }

  private void recoverTransaction(
      final Path txDir,
      final CinematicProjectIndexStore indexStore
  ) {
    // An invalid manifest or an unknown type returns early without deleting, so the directory
    // stays and is looked at again on the next recover.
    final Manifest manifest = readManifest(txDir.resolve(MANIFEST_JSON));
    if (manifest == null) {
      return;
    }
    if (TYPE_SAVE_PROJECT.equals(manifest.type)) {
      recoverProjectTransaction(txDir, manifest);
      return;
    }
    if (!TYPE_SAVE_PROJECT_TAKE_INDEX.equals(manifest.type)) {
      return;
    }

    final CinematicProject stagedProject = readStagedProject(txDir.resolve(STAGED_PROJECT_JSON));
    final String stagedTake = readStagedTake(txDir.resolve(STAGED_TAKE_JSON));
    // Staging never finished, so the save is abandoned: the project already on disk, if any, is
    // re-indexed from its stored file and the journal entry is discarded.
    if (stagedProject == null || stagedTake == null) {
      final CinematicProject existing = this.projectStore.loadProject(manifest.projectId);
      if (existing != null) {
        indexStore.upsertProject(existing);
      }
      deleteTransaction(txDir);
      return;
    }

    final CinematicProject existing = this.projectStore.loadProject(stagedProject.projectId);
    // A higher revision on disk means a later save already succeeded, so the staged copy is stale
    // and only the index is refreshed. Equal revisions fall through and are republished.
    if (existing != null && existing.revision > stagedProject.revision) {
      indexStore.upsertProject(existing);
      deleteTransaction(txDir);
      return;
    }

    // The manifest's take must still exist in the staged project to locate its state file;
    // otherwise the entry is discarded without publishing anything.
    final CinematicTake stagedTakeRef = findTake(stagedProject, manifest.takeId);
    if (stagedTakeRef == null) {
      deleteTransaction(txDir);
      return;
    }

    // Replays the same publish order as the save: take, then project, then index.
    this.projectStore.writeJsonFile(takePath(stagedProject, stagedTakeRef), stagedTake);
    this.projectStore.writeJsonFile(
        this.projectPath(stagedProject.projectId),
        FlashReplayGson.PRETTY.toJson(stagedProject)
    );
    indexStore.upsertProject(stagedProject);
    deleteTransaction(txDir);
  }

  private void recoverProjectTransaction(final Path txDir, final Manifest manifest) {
    final CinematicProject stagedProject = readStagedProject(txDir.resolve(STAGED_PROJECT_JSON));
    if (stagedProject == null) {
      deleteTransaction(txDir);
      return;
    }
    // A staged project whose id differs from the manifest's is left in place, neither published
    // nor deleted.
    if (!stagedProject.projectId.equals(manifest.projectId)) {
      return;
    }

    final CinematicProject existing = this.projectStore.loadProject(stagedProject.projectId);
    // Example: on-disk revision 5 with staged 5 rewrites the file, on-disk 6 skips the write, and
    // no file on disk writes it. The directory is deleted in every case.
    if (existing == null || existing.revision <= stagedProject.revision) {
      this.projectStore.writeJsonFile(
          this.projectPath(stagedProject.projectId),
          FlashReplayGson.PRETTY.toJson(stagedProject)
      );
    }
    deleteTransaction(txDir);
  }

  /**
   * Mutates the shared manifest object and rewrites the whole file, so each later write carries
   * the latest phase.
   */
  private void writePhase(final Path txDir, final Manifest manifest, final Phase phase) {
    manifest.phase = phase.name();
    this.projectStore.writeJsonFile(
        txDir.resolve(MANIFEST_JSON),
        FlashReplayGson.PRETTY.toJson(manifest)
    );
  }

  private Path projectPath(final UUID projectId) {
    return this.projectStore.projectPath(projectId);
  }

  private Path takePath(final CinematicProject project, final CinematicTake take) {
    return this.projectStore.takeStatePath(project, take);
  }

  @Nullable
  private static Manifest readManifest(final Path path) {
    if (!Files.exists(path)) {
      return null;
    }
    try {
      final Manifest manifest = FlashReplayGson.COMPRESSED.fromJson(
          DurableFiles.readTextCapped(path, MAX_MANIFEST_JSON_BYTES),
          Manifest.class
      );
      // Returns null for a wrong schema, a missing project id, or a project+take+index manifest
      // lacking its replay or take id.
      if (manifest == null
          || manifest.schemaVersion != SCHEMA_VERSION
          || manifest.projectId == null) {
        return null;
      }
      if (TYPE_SAVE_PROJECT_TAKE_INDEX.equals(manifest.type)
          && (manifest.replayUuid == null || manifest.takeId == null)) {
        return null;
      }
      return manifest;
    } catch (final IOException | RuntimeException ignored) {
      return null;
    }
  }

  @Nullable
  private static CinematicProject readStagedProject(final Path path) {
    if (!Files.exists(path)) {
      return null;
    }
    try {
      final CinematicProject project = FlashReplayGson.COMPRESSED.fromJson(
          DurableFiles.readTextCapped(path, CinematicProjectStore.MAX_PROJECT_JSON_BYTES),
          CinematicProject.class
      );
      // Staged projects must pass the same validation as a live save; a failure counts as missing
      // staged data.
      CinematicProjectValidator.validate(project);
      return project;
    } catch (final IOException | RuntimeException ignored) {
      return null;
    }
  }

  @Nullable
  private static String readStagedTake(final Path path) {
    if (!Files.exists(path)) {
      return null;
    }
    try {
      return DurableFiles.readTextCapped(path, CinematicProjectStore.MAX_TAKE_STATE_JSON_BYTES);
    } catch (final IOException ignored) {
      return null;
    }
  }

  @Nullable
  private static CinematicTake findTake(final CinematicProject project, final UUID takeId) {
    // Searches the takes of every shot in every scene and returns the first whose id matches, or
    // null.
    return project.scenes.stream()
        .flatMap(scene -> scene.shots.stream())
        .flatMap(shot -> shot.takes.stream())
        .filter(take -> take.takeId.equals(takeId))
        .findFirst()
        .orElse(null);
  }

  private static void deleteTransaction(final Path txDir) {
    try (final Stream<Path> paths = Files.walk(txDir)) {
      // Reverse path order puts files before their parent directories, so each directory is
      // already empty when its turn comes.
      paths
          .sorted(Comparator.reverseOrder())
          .forEach(path -> {
            try {
              // Failures are ignored; a directory that survives is seen again by the next recover.
              Files.deleteIfExists(path);
            } catch (final IOException ignored) {
              // Best-effort cleanup.
            }
          });
    } catch (final IOException ignored) {
      // Best-effort cleanup.
    }
  }

  /**
   * Written into the manifest after each step; recovery never reads it and decides from staged
   * files and revisions instead.
   */
  private enum Phase {
    BEGIN,
    STAGED,
    TAKE_PUBLISHED,
    PROJECT_PUBLISHED,
    INDEX_PUBLISHED
  }

  /**
   * Serialized to manifest.json. Its defaults describe a project+take+index save at phase BEGIN,
   * stamped with its creation time.
   */
  private static final class Manifest {
    int schemaVersion = SCHEMA_VERSION;
    String type = TYPE_SAVE_PROJECT_TAKE_INDEX;
    UUID txId;
    String phase = Phase.BEGIN.name();
    long createdAtEpochMs = System.currentTimeMillis();
    UUID projectId;
    UUID replayUuid;
    UUID takeId;
    long targetRevision;

    static Manifest begin(final UUID txId, final CinematicProject project, final CinematicTake take) {
      final Manifest manifest = new Manifest();
      manifest.txId = txId;
      manifest.projectId = project.projectId;
      // Only the first source's replay UUID is recorded; recovery re-indexes every source from the
      // staged project.
      manifest.replayUuid = project.sources.getFirst().replayUuid;
      manifest.takeId = take.takeId;
      manifest.targetRevision = project.revision;
      return manifest;
    }

    static Manifest beginProject(final UUID txId, final CinematicProject project) {
      final Manifest manifest = new Manifest();
      // Project-only saves leave replayUuid and takeId null, which readManifest accepts for this
      // type.
      manifest.type = TYPE_SAVE_PROJECT;
      manifest.txId = txId;
      manifest.projectId = project.projectId;
      manifest.targetRevision = project.revision;
      return manifest;
    }
  }
}
