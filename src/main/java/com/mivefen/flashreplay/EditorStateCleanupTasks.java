/*
 * Deletes editor-state JSON files that are old and no longer tied to any replay. Candidates are
 * files named <uuid>.json or <uuid>.json.old that pass the stale test and whose usedByPaths
 * entries name neither a recent replay nor an existing path; candidates are grouped by UUID. A
 * group is deleted only when no replay zip, taken from the recent list or the replay directories,
 * carries that UUID in its metadata.json. The async entry point filters its inputs on the calling
 * thread and runs the scan on the given executor.
 */
package com.mivefen.flashreplay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;

final class EditorStateCleanupTasks {
	private static final Duration STALE_EDITOR_STATE_AGE = Duration.ofDays(30);

	private EditorStateCleanupTasks() {
	}

	static CompletableFuture<Void> deleteUnusedReplayStatesAsync(List<Path> replayDirs, List<Path> editorStateDirs,
			List<String> recentReplays, Executor executor, Logger logger) {
		// Directory filtering and the recent-list copy happen before the task is queued, so later
		// changes to the caller's lists do not reach the background scan.
		final List<Path> existingReplayDirs = existingDirectories(replayDirs);
		final List<Path> existingEditorStateDirs = existingDirectories(editorStateDirs);

		if (existingReplayDirs.isEmpty() || existingEditorStateDirs.isEmpty()) {
			// If either side has no usable directory, nothing is scanned and an already completed
			// future is returned.
			return CompletableFuture.completedFuture(null);
		}

		final List<String> recentReplaySnapshot = sanitizeRecentReplays(recentReplays);

		return CompletableFuture.runAsync(
				() -> deleteUnusedReplayStates(existingReplayDirs, existingEditorStateDirs,
						recentReplaySnapshot, System.currentTimeMillis(), logger),
				executor
		);
	}

	static void deleteUnusedReplayStates(List<Path> replayDirs, List<Path> editorStateDirs, List<String> recentReplays,
			long currentTimeMillis, Logger logger) {
		deleteUnusedReplayStates(replayDirs, editorStateDirs, sanitizeRecentReplays(recentReplays),
				path -> isStaleEditorState(path, currentTimeMillis, logger), logger);
	}

	static void deleteUnusedReplayStates(List<Path> replayDirs, List<Path> editorStateDirs, List<String> recentReplays,
			java.util.function.Predicate<Path> staleStatePredicate, Logger logger) {
		final Set<String> recentReplaySet = Set.copyOf(sanitizeRecentReplays(recentReplays));
		// The candidate search runs first; when it finds nothing, no replay zip is ever opened.
		final Map<UUID, List<Path>> replayStates = findStaleUnreferencedEditorStates(editorStateDirs, recentReplaySet,
				staleStatePredicate, logger);
		if (replayStates.isEmpty()) {
			return;
		}

		final Set<UUID> replayUuids;
		try {
			replayUuids = collectReplayUuids(replayDirs, recentReplaySet, logger);
		} catch (IOException e) {
			logger.error("Unable to iterate replay directories or read replay UUIDs", e);
			return;
		}

		for (Map.Entry<UUID, List<Path>> entry : replayStates.entrySet()) {
			// A state whose UUID matches any replay is kept even if every one of its usedByPaths
			// is gone.
			if (replayUuids.contains(entry.getKey())) {
				continue;
			}

			for (Path editorState : entry.getValue()) {
				try {
					// Each file is deleted on its own; a failure is logged and the remaining files
					// are still tried.
					Files.deleteIfExists(editorState);
				} catch (IOException e) {
					logger.warn("Unable to delete stale editor state {}", editorState, e);
				}
			}
		}
	}

	private static Map<UUID, List<Path>> findStaleUnreferencedEditorStates(List<Path> editorStateDirs,
			Set<String> recentReplays, java.util.function.Predicate<Path> staleStatePredicate, Logger logger) {
		final Map<UUID, List<Path>> replayStates = new HashMap<>();

		for (Path editorStateDir : editorStateDirs) {
			try {
				for (Path path : listDirectory(editorStateDir)) {
					if (!Files.isRegularFile(path)) {
						continue;
					}

					Optional<UUID> uuid = parseEditorStateUuid(path);
					if (uuid.isEmpty() || !staleStatePredicate.test(path)) {
						continue;
					}

					// Example: a 40-day-old <uuid>.json whose usedByPaths all name missing files
					// is added under its UUID, and its .json.old sibling lands in the same list.
					if (!isUsedByExistingReplay(path, recentReplays)) {
						replayStates.computeIfAbsent(uuid.get(), ignored -> new ArrayList<>()).add(path);
					}
				}
			} catch (IOException e) {
				// A failure to list one directory skips only that directory.
				logger.warn("Unable to scan editor state directory {}", editorStateDir, e);
			}
		}

		return replayStates;
	}

	private static boolean isUsedByExistingReplay(Path editorStatePath, Set<String> recentReplays) {
		try {
			JsonObject jsonObject = FlashReplayGson.COMPRESSED.fromJson(
					DurableFiles.readTextCapped(editorStatePath, 16777216),
					JsonObject.class);
			if (jsonObject == null || !jsonObject.has("usedByPaths") || !jsonObject.get("usedByPaths").isJsonArray()) {
				return false;
			}

			for (JsonElement usedBy : jsonObject.getAsJsonArray("usedByPaths")) {
				String usedByStr = usedBy.getAsString();
				// An entry counts if it equals a recent-replay string exactly or names an existing
				// path; an invalid path string throws and ends the check with false even if a
				// later entry would match.
				if (recentReplays.contains(usedByStr) || Files.exists(Path.of(usedByStr))) {
					return true;
				}
			}

			return false;
		} catch (Exception ignored) {
			return false;
		}
	}

	private static Set<UUID> collectReplayUuids(List<Path> replayDirs, Set<String> recentReplays, Logger logger) throws IOException {
		Set<UUID> replayUuids = new HashSet<>();
		// Tracks paths already tried, so a recent replay that also sits in a replay directory is
		// opened once; equality is on the Path value as given.
		Set<Path> checkedReplayPaths = new HashSet<>();

		for (String recentReplay : recentReplays) {
			Optional<Path> maybePath = parseRecentReplayPath(recentReplay, logger);
			if (maybePath.isEmpty()) {
				continue;
			}

			Path path = maybePath.get();
			// Unparseable or missing recent paths are skipped.
			if (!checkedReplayPaths.add(path) || !Files.exists(path)) {
				continue;
			}

			readReplayUuid(path).ifPresent(replayUuids::add);
		}

		for (Path replayDir : replayDirs) {
			for (Path path : listDirectory(replayDir)) {
				if (!checkedReplayPaths.add(path)) {
					continue;
				}

				readReplayUuid(path).ifPresent(replayUuids::add);
			}
		}

		return replayUuids;
	}

	private static Optional<Path> parseRecentReplayPath(String recentReplay, Logger logger) {
		try {
			return Optional.of(Path.of(recentReplay));
		} catch (InvalidPathException e) {
			logger.warn("Skipping invalid recent replay path '{}'", recentReplay, e);
			return Optional.empty();
		}
	}

	private static Optional<UUID> readReplayUuid(Path path) throws IOException {
		// Only names ending in .zip are opened, so other entries in a replay directory yield
		// nothing.
		if (!path.toString().endsWith(".zip")) {
			return Optional.empty();
		}

		// Opens the zip as a file system; try-with-resources closes it once metadata.json is read.
		try (FileSystem fs = FileSystems.newFileSystem(path)) {
			Path metadataPath = fs.getPath("/metadata.json");
			if (!Files.exists(metadataPath)) {
				return Optional.empty();
			}

			return Optional.of(ReplayMetadata.read(metadataPath).replayIdentifier);
		}
	}

	private static Optional<UUID> parseEditorStateUuid(Path path) {
		final String filename = path.getFileName().toString();
		final String withoutExtension;
		// ".json" is tested first; "x.json.old" does not end with ".json", so it reaches the
		// second branch and loses the whole ".json.old" suffix.
		if (filename.endsWith(".json")) {
			withoutExtension = filename.substring(0, filename.length() - ".json".length());
		} else if (filename.endsWith(".json.old")) {
			withoutExtension = filename.substring(0, filename.length() - ".json.old".length());
		} else {
			return Optional.empty();
		}

		try {
			// A name that is not a UUID string, such as "settings.json", yields empty and the file
			// is ignored.
			return Optional.of(UUID.fromString(withoutExtension));
		} catch (Exception ignored) {
			return Optional.empty();
		}
	}

	private static boolean isStaleEditorState(Path path, long currentTimeMillis, Logger logger) {
		try {
			BasicFileAttributeView attributeView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
			BasicFileAttributes attributes = attributeView.readAttributes();
			// Uses the later of creation and modification time, and Math.abs makes a time 30 or
			// more days in the future count as stale too; created 40 days ago but modified 2 days
			// ago is kept.
			long lastRelevantTime = Math.max(
					attributes.creationTime().toMillis(),
					attributes.lastModifiedTime().toMillis()
			);
			return Math.abs(currentTimeMillis - lastRelevantTime) >= STALE_EDITOR_STATE_AGE.toMillis();
		} catch (IOException e) {
			logger.warn("Unable to inspect editor state age {}", path, e);
			// Files whose attributes cannot be read count as fresh and are kept.
			return false;
		}
	}

	private static List<Path> existingDirectories(List<Path> paths) {
		// A null list counts as empty; null entries and paths that are missing or not directories
		// are dropped.
		if (paths == null) {
			return List.of();
		}

		return paths.stream()
				.filter(Objects::nonNull)
				.filter(Files::exists)
				.filter(Files::isDirectory)
				.toList();
	}

	private static List<String> sanitizeRecentReplays(List<String> recentReplays) {
		// A null list gives an empty one; null and blank entries are dropped.
		if (recentReplays == null) {
			return List.of();
		}

		return recentReplays.stream()
				.filter(Objects::nonNull)
				.filter(value -> !value.isBlank())
				.toList();
	}

	private static List<Path> listDirectory(Path directory) throws IOException {
		try (Stream<Path> children = Files.list(directory)) {
			// Children are sorted by file name so scans and deletions follow a fixed order;
			// closing the stream releases the directory handle.
			return children
					.sorted(Comparator.comparing(path -> path.getFileName().toString()))
					.toList();
		}
	}
}
