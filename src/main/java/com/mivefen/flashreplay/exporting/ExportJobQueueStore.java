/*
 * Serializes the export queue to a JSON document with formatVersion, activeJob, jobs and
 * failedJobs, and reads it back into an immutable Snapshot. Each ExportSettings passes through
 * ExportSettingsSnapshot; on save the active job is tagged RUNNING and failed jobs FAILED. Reads
 * are capped at MAX_QUEUE_JSON_BYTES and writes go through DurableFiles.writeTextAtomically. The
 * shorter load and save overloads delegate with no active job and an empty failed list.
 */
package com.mivefen.flashreplay.exporting;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

final class ExportJobQueueStore {

	/**
	 * Written on every save; load rejects any other value, and a file without the field is read as
	 * version 1.
	 */
	private static final int FORMAT_VERSION = 1;

	/**
	 * 16 × 1024 × 1024 = 16,777,216 bytes, the most readTextCapped will read.
	 */
	final static int MAX_QUEUE_JSON_BYTES = 16 * 1024 * 1024;

	private ExportJobQueueStore() {
	}

	record Snapshot(List<ExportSettings> jobs, @Nullable ExportSettings activeJob, List<ExportSettings> failedJobs) {
		/**
		 * Null lists become empty ones and the rest are copied with List.copyOf, which rejects
		 * null elements and makes the snapshot immutable.
		 */
		Snapshot {
			jobs = jobs == null ? List.of() : List.copyOf(jobs);
			failedJobs = failedJobs == null ? List.of() : List.copyOf(failedJobs);
		}

		Snapshot(List<ExportSettings> jobs, @Nullable ExportSettings activeJob) {
			this(jobs, activeJob, List.of());
		}
	}

	static List<ExportSettings> load(Path queueFile) {
		return loadSnapshot(queueFile).jobs();
	}

	static Snapshot loadSnapshot(Path queueFile) {
		// A missing file is an empty queue, not an error.
		if (!Files.exists(queueFile)) return new Snapshot(List.of(), null);
		try {
			JsonObject root = JsonParser.parseString(DurableFiles.readTextCapped(queueFile, MAX_QUEUE_JSON_BYTES)).getAsJsonObject();
			int formatVersion = root.has("formatVersion") ? root.get("formatVersion").getAsInt() : 1;
			if (formatVersion != FORMAT_VERSION) {
				throw new IllegalStateException("Unsupported export queue version " + formatVersion);
			}
			// The jobs array is required, while failedJobs is optional and a file without it loads
			// with no failed jobs.
			if (!root.has("jobs") || !root.get("jobs").isJsonArray()) {
				throw new IllegalStateException("Export queue is missing jobs array");
			}

			List<ExportSettings> loaded = new ArrayList<>();
			for (var element : root.getAsJsonArray("jobs")) {
				ExportSettingsSnapshot snapshot = FlashReplayGson.PRETTY.fromJson(element, ExportSettingsSnapshot.class);
				loaded.add(snapshot.toSettings());
			}
			ExportSettings activeJob = null;
			// An absent or JSON-null activeJob means no lease.
			if (root.has("activeJob") && !root.get("activeJob").isJsonNull()) {
				activeJob = FlashReplayGson.PRETTY.fromJson(root.get("activeJob"), ExportSettingsSnapshot.class).toSettings();
			}
			List<ExportSettings> failed = new ArrayList<>();
			// A failedJobs value that is not an array is ignored rather than rejected.
			if (root.has("failedJobs") && root.get("failedJobs").isJsonArray()) {
				for (var element : root.getAsJsonArray("failedJobs")) {
					ExportSettingsSnapshot snapshot = FlashReplayGson.PRETTY.fromJson(element, ExportSettingsSnapshot.class);
					failed.add(snapshot.toSettings());
				}
			}
			return new Snapshot(loaded, activeJob, failed);
		} catch (IOException | RuntimeException e) {
			// All I/O and parse errors, including the version and jobs-array checks above, come
			// back as one IllegalStateException that names the file.
			throw new IllegalStateException("Cannot load export queue: " + queueFile, e);
		}
	}

	static void save(Path queueFile, List<ExportSettings> jobs) throws IOException {
		saveSnapshot(queueFile, jobs, null);
	}

	static void saveSnapshot(Path queueFile, List<ExportSettings> jobs, @Nullable ExportSettings activeJob) throws IOException {
		saveSnapshot(queueFile, jobs, activeJob, List.of());
	}

	static void saveSnapshot(Path queueFile, List<ExportSettings> jobs, @Nullable ExportSettings activeJob, List<ExportSettings> failedJobs)
			throws IOException {
		JsonObject root = new JsonObject();
		root.addProperty("formatVersion", FORMAT_VERSION);
		// An explicit null keeps the activeJob key present in every saved file.
		if (activeJob == null) {
			root.add("activeJob", JsonNull.INSTANCE);
		} else {
			root.add("activeJob", FlashReplayGson.PRETTY.toJsonTree(ExportSettingsSnapshot.from(activeJob,
					ExportSettingsSnapshot.LifecycleState.RUNNING)));
		}
		JsonArray jobsJson = new JsonArray();
		for (ExportSettings job : jobs) {
			jobsJson.add(FlashReplayGson.PRETTY.toJsonTree(ExportSettingsSnapshot.from(job)));
		}
		root.add("jobs", jobsJson);
		JsonArray failedJson = new JsonArray();
		for (ExportSettings job : failedJobs) {
			failedJson.add(FlashReplayGson.PRETTY.toJsonTree(ExportSettingsSnapshot.from(job,
					ExportSettingsSnapshot.LifecycleState.FAILED)));
		}
		root.add("failedJobs", failedJson);
		// The whole document is rewritten on each save, never patched in place.
		DurableFiles.writeTextAtomically(queueFile, FlashReplayGson.PRETTY.toJson(root));
	}
}
