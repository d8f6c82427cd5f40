/*
 * Stores cinematic projects and per-take editor state as JSON files in one directory per project.
 * The project is kept as project.json, and each take's state is kept under takes/ with the take's
 * editorStateRef as its file name. Every write goes through writeJsonFile. Every read tries the
 * primary file first and then its '.old' sibling, and treats a file that is missing, unreadable or
 * invalid as absent. The combined project, take and index save, the atomic save and recovery of
 * pending transactions are delegated to a CinematicProjectJournal created around this store.
 */
package com.mivefen.flashreplay.cinematic.store;

import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicProjectValidator;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateCodec;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-backed cinematic project store.
 */
public class CinematicProjectStore {
    /**
     * Both caps are 16 * 1024 * 1024 = 16,777,216 bytes and are passed to
     * DurableFiles.readTextCapped. The loaders catch whatever that read throws, so the file then
     * counts as absent.
     */
    static final int MAX_PROJECT_JSON_BYTES = 16 * 1024 * 1024;
    static final int MAX_TAKE_STATE_JSON_BYTES = 16 * 1024 * 1024;

    private static final String PROJECT_JSON = "project.json";
    private static final String OLD_SUFFIX = ".old";
    private static final String CORRUPT_SUFFIX = ".corrupt";
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay-cinematic-store");

    private final Path dataDirectory;
    private final CinematicProjectJournal journal;

    public CinematicProjectStore(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
        this.journal = new CinematicProjectJournal(this);
    }

    public Path projectsDirectory() {
        return FlashReplayDataDirectories.cinematicProjectsFolder(dataDirectory);
    }

    public Path projectDirectory(UUID projectId) {
        return projectsDirectory().resolve(projectId.toString());
    }

    public Path projectPath(UUID projectId) {
        return projectDirectory(projectId).resolve(PROJECT_JSON);
    }

    public Path takesDirectory(UUID projectId) {
        return projectDirectory(projectId).resolve("takes");
    }

    /**
     * Validation runs before markRevised, so a project that fails validation keeps its revision
     * unchanged. If the write then fails, the previous revision is restored so the object doesn't
     * carry a revision that never reached disk.
     */
    public void saveProject(CinematicProject project) {
        CinematicProjectValidator.validate(project);
        long previousRevision = project.revision;
        project.markRevised();
        try {
            writeJsonFile(projectPath(project.projectId), FlashReplayGson.PRETTY.toJson(project));
        } catch (RuntimeException exception) {
            project.revision = previousRevision;
            throw exception;
        }
    }

    /**
     * Returns null only when neither project.json nor project.json.old reads and validates, so a
     * caller can't tell a missing project from a corrupt one.
     */
    public @Nullable CinematicProject loadProject(UUID projectId) {
        Path path = projectPath(projectId);
        CinematicProject project = readProject(path);
        if (project != null) {
            return project;
        }
        return readProject(path.resolveSibling(PROJECT_JSON + OLD_SUFFIX));

    }

    /**
     * Scans each subdirectory whose name parses as a UUID and loads it with the same '.old'
     * fallback. It returns the first project with a source whose replayUuid matches. Unloadable
     * projects are skipped. If several projects match, the one returned depends on the order
     * Files.list yields entries.
     */
    public Optional<CinematicProject> findProjectByReplayUuid(UUID replayUuid) {
        if (replayUuid == null || !java.nio.file.Files.isDirectory(projectsDirectory())) {
            return Optional.empty();
        }
        try (Stream<Path> projectDirs = java.nio.file.Files.list(projectsDirectory())) {
            return projectDirs
                    .filter(java.nio.file.Files::isDirectory)
                    .map(path -> parseProjectId(path.getFileName().toString()))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::loadProject)
                    .filter(java.util.Objects::nonNull)
                    .filter(project -> project.sources.stream().anyMatch(source -> replayUuid.equals(source.replayUuid)))
                    .findFirst();
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * markSaved runs only after the write returns, so a failed write, which throws, never reaches
     * it.
     */
    public void saveTakeState(CinematicProject project, CinematicTake take, EditorState editorState) {
        saveTakeStateJson(project, take, EditorStateCodec.toJson(editorState));
        editorState.markSaved();
    }

    public void saveTakeStateJson(CinematicProject project, CinematicTake take, String editorStateJson) {
        writeJsonFile(takeStatePath(project, take), editorStateJson);
    }

    /**
     * loadTakeStateJson checks only JSON syntax, so state that loadTakeState would reject can
     * still be copied. A source with no ref or no readable file throws before anything is written.
     */
    public void copyTakeState(CinematicProject project, CinematicTake source, CinematicTake target) {
        String sourceJson = loadTakeStateJson(project, source);
        if (sourceJson == null) {
            throw new IllegalStateException("Cannot copy missing take state: " + source.editorStateRef);
        }
        saveTakeStateJson(project, target, sourceJson);
    }

    public void deleteTakeState(CinematicProject project, CinematicTake take) {
        Path path = takeStatePath(project, take);
        try {
            java.nio.file.Files.deleteIfExists(path);
            java.nio.file.Files.deleteIfExists(path.resolveSibling(path.getFileName() + OLD_SUFFIX));
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void saveProjectTakeAndIndex(
            CinematicProject project,
            CinematicTake take,
            String editorStateJson,
            CinematicProjectIndexStore indexStore) {
        journal.saveProjectTakeAndIndex(project, take, editorStateJson, indexStore);
    }

    public void saveProjectAtomically(CinematicProject project) {
        journal.saveProject(project);
    }

    public void recoverPendingTransactions(CinematicProjectIndexStore indexStore) {
        journal.recover(indexStore);
    }

    /**
     * The blank-ref check comes before takeStatePath, so loading never calls ensureEditorStateRef
     * on a take without a ref. A file counts only if it decodes and passes validateEditorState.
     */
    public @Nullable EditorState loadTakeState(CinematicProject project, CinematicTake take) {
        if (take.editorStateRef == null || take.editorStateRef.isBlank()) {
            return null;
        }
        Path path = takeStatePath(project, take);
        EditorState state = readEditorState(path);
        if (state != null) {
            return state;
        }
        return readEditorState(path.resolveSibling(path.getFileName() + OLD_SUFFIX));
    }

    /**
     * Moves the primary file and its '.old' sibling aside without checking whether they are
     * readable. Returns true when at least one of them was moved.
     */
    public boolean quarantineUnreadableTakeState(CinematicProject project, CinematicTake take) {
        if (take.editorStateRef == null || take.editorStateRef.isBlank()) {
            return false;
        }
        Path path = takeStatePath(project, take);
        boolean quarantined = quarantineIfPresent(path);
        quarantined |= quarantineIfPresent(path.resolveSibling(path.getFileName() + OLD_SUFFIX));
        return quarantined;
    }

    /**
     * The target name is the file name plus '.corrupt', so the '.old' sibling becomes
     * '<name>.old.corrupt'. A move failure is logged and returned as false rather than thrown, so
     * the second file is still tried.
     */
    private static boolean quarantineIfPresent(Path path) {
        if (!Files.exists(path)) {
            return false;
        }
        Path target = path.resolveSibling(path.getFileName() + CORRUPT_SUFFIX);
        try {
            DurableFiles.moveReplacing(path, target);
            LOG.warn("Quarantined unreadable cinematic take state {} -> {}", path.getFileName(), target.getFileName());
            return true;
        } catch (IOException exception) {
            LOG.warn("Failed to quarantine unreadable cinematic take state {}", path, exception);
            return false;
        }
    }

    public @Nullable String loadTakeStateJson(CinematicProject project, CinematicTake take) {
        if (take.editorStateRef == null || take.editorStateRef.isBlank()) {
            return null;
        }
        Path path = takeStatePath(project, take);
        String stateJson = readString(path);
        if (stateJson != null) {
            return stateJson;
        }
        return readString(path.resolveSibling(path.getFileName() + OLD_SUFFIX));
    }

    /**
     * Any exception from the capped read, from parsing or from validation becomes null, and that
     * null is what lets loadProject fall back to the '.old' copy.
     */
    private static @Nullable CinematicProject readProject(Path path) {
        if (!Files.exists(path)) {
            return null;
        }
        try {
            CinematicProject project = FlashReplayGson.COMPRESSED.fromJson(DurableFiles.readTextCapped(path, MAX_PROJECT_JSON_BYTES), CinematicProject.class);
            CinematicProjectValidator.validate(project);
            return project;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Optional<UUID> parseProjectId(String fileName) {
        try {
            return Optional.of(UUID.fromString(fileName));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static @Nullable String readString(Path path) {
        if (!Files.exists(path)) {
            return null;
        }
        try {
            String json = DurableFiles.readTextCapped(path, MAX_TAKE_STATE_JSON_BYTES);
            // Parsed only to reject malformed JSON. The text itself is returned unchanged.
            JsonParser.parseString(json);
            return json;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static @Nullable EditorState readEditorState(Path path) {
        String json = readString(path);
        if (json == null) {
            return null;
        }
        try {
            EditorState state = EditorStateCodec.fromJson(json);
            validateEditorState(state);
            return state;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Requires at least one scene and an active index inside the list. For example, with 3 scenes
     * the indexes 0 to 2 pass, while 3 or -1 fail. The stamp is released in finally even when the
     * check throws.
     */
    private static void validateEditorState(EditorState state) {
        long stamp = state.acquireRead();
        try {
            if (state.getScenes(stamp).isEmpty() || state.getSceneIndex() < 0 || state.getSceneIndex() >= state.getScenes(stamp).size()) {
                throw new IllegalArgumentException("Editor state has no valid active scene");
            }
        } finally {
            state.release(stamp);
        }
    }

    /**
     * Wrapping IOException in RuntimeException is what lets the catch in saveProject roll back
     * disk failures.
     */
    void writeJsonFile(Path path, String json) {
        try {
            DurableFiles.writeTextReplacingWithOldBackup(path, json);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Calls ensureEditorStateRef on the take, then checks the ref with validateEditorStateRef
     * before resolving it under takes/. An invalid ref therefore throws instead of producing a
     * path.
     */
    public Path takeStatePath(CinematicProject project, CinematicTake take) {
        take.ensureEditorStateRef();
        CinematicProjectValidator.validateEditorStateRef(take.editorStateRef, "Take " + take.takeId + " editorStateRef is invalid");
        return takesDirectory(project.projectId).resolve(take.editorStateRef);
    }
}
