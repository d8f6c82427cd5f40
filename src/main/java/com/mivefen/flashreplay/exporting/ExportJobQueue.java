/*
 * Keeps one process-wide ordered list of pending export settings, a list of failed ones and a
 * single active lease, all guarded by one static lock. Queue operations take the lock, change the
 * lists, may record a lifecycle state in the deliverable catalog, then call persistLocked to write
 * the whole state through ExportJobQueueStore. Nothing reaches disk until configurePersistence has
 * set a file. The two-argument form also sets a data root, which turns on deliverable ids and
 * catalog updates. Save and catalog errors are logged, not thrown, so queue calls do not fail on
 * I/O.
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableCatalog;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe runtime queue of pending export jobs.
 *
 * <p>The queue is persisted after every mutation. The job that is currently rendering is tracked
 * separately as an active lease. Callers that expose the queue to a UI should treat
 * {@link #snapshot()}, {@link #remove(int)}, and {@link #move(int, int)} as thread-safe.
 */
public final class ExportJobQueue {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExportJobQueue.class);
	/**
	 * Guards both lists, the two paths and activeLease; the draining flag is kept outside it.
	 */
	private static final java.util.concurrent.locks.ReentrantLock JOBS_LOCK = new java.util.concurrent.locks.ReentrantLock();
	private static final List<ExportSettings> JOBS = new ArrayList<>();
	private static final List<ExportSettings> FAILED_JOBS = new ArrayList<>();

	/**
	 * While null, persistLocked returns at once and the queue lives only in memory.
	 */
	@Nullable private static Path persistenceFile = null;
	/**
	 * While null, no deliverable ids are assigned and upsertLifecycle writes nothing.
	 */
	@Nullable private static Path lifecycleDataRoot = null;
	/**
	 * Saved as activeJob; on the next load it is put back at the head of JOBS so the job runs
	 * again.
	 */
	@Nullable private static ExportSettings activeLease = null;

	/**
	 * Volatile because it is read and written without the lock.
	 */
	private static volatile boolean drainingQueue = false;

	private ExportJobQueue() {}

	public static void configurePersistence(Path queueFile) {
		java.util.Objects.requireNonNull(queueFile, "queueFile");
		JOBS_LOCK.lock();
		try {
			persistenceFile = queueFile;
			// State is reset first, so a second call replaces the queue rather than merging into
			// it.
			JOBS.clear();
			FAILED_JOBS.clear();
			activeLease = null;
			try {
				ExportJobQueueStore.Snapshot snapshot = ExportJobQueueStore.loadSnapshot(queueFile);
				if (snapshot.activeJob() != null) JOBS.add(snapshot.activeJob());
				JOBS.addAll(snapshot.jobs());
				FAILED_JOBS.addAll(snapshot.failedJobs());
				// Rewrites the file at once, so the requeued active job is stored as a queued job
				// with activeJob null.
				persistLocked();
			} catch (RuntimeException e) {
				// loadSnapshot reports read and parse errors as IllegalStateException; the lists
				// stay empty and persistLocked is skipped, so the unreadable file is left as it
				// was.
				LOGGER.warn("Cannot load persistent export queue; starting with an empty queue", e);
			}
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static void configurePersistence(Path queueFile, Path dataRoot) {
		// Loads the file in its own locked section, then takes the lock again to tag each loaded
		// job with an id and mark it QUEUED.
		configurePersistence(queueFile);
		JOBS_LOCK.lock();
		try {
			lifecycleDataRoot = java.util.Objects.requireNonNull(dataRoot, "dataRoot");
			for (int i = 0; i < JOBS.size(); i++) {
				// withDeliverableId yields a new settings value, so it is written back at the same
				// index.
				ExportSettings settings = ensureDeliverableId(JOBS.get(i));
				JOBS.set(i, settings);
				upsertLifecycle(settings, LifecycleState.QUEUED, null);
			}
			// Saves the generated ids so they stay the same across restarts.
			persistLocked();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static int count() {
		JOBS_LOCK.lock();
		try { return JOBS.size(); } finally { JOBS_LOCK.unlock(); }
	}

	public static boolean isEmpty() {
		JOBS_LOCK.lock();
		try { return JOBS.isEmpty(); } finally { JOBS_LOCK.unlock(); }
	}

	public static void startDraining() { drainingQueue = true; }
	public static void stopDraining() { drainingQueue = false; }
	public static boolean isDraining() { return drainingQueue; }

	public static void enqueue(ExportSettings settings) {
		JOBS_LOCK.lock();
		try {
			// The stored instance may differ from the caller's when an id is added, so later
			// equals lookups should use the tagged copy.
			settings = ensureLifecycleDeliverableId(settings);
			upsertLifecycle(settings, LifecycleState.QUEUED, null);
			JOBS.add(settings);
			persistLocked();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static void add(int index, ExportSettings settings) {
		JOBS_LOCK.lock();
		try {
			settings = ensureLifecycleDeliverableId(settings);
			upsertLifecycle(settings, LifecycleState.QUEUED, null);
			// Accepts 0..size inclusive; any other index makes ArrayList throw after the QUEUED
			// catalog write above.
			JOBS.add(index, settings);
			persistLocked();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static ExportSettings dequeueFirst() {
		JOBS_LOCK.lock();
		try {
			// An empty queue returns null and leaves the lease unchanged.
			if (JOBS.isEmpty()) return null;
			ExportSettings settings = JOBS.remove(0);
			// Set before persisting so the file records this job as activeJob while it runs.
			activeLease = settings;
			upsertLifecycle(settings, LifecycleState.RUNNING, null);
			persistLocked();
			return settings;
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static List<ExportSettings> snapshot() {
		JOBS_LOCK.lock();
		try { return new ArrayList<>(JOBS); } finally { JOBS_LOCK.unlock(); }
	}

	public static ExportSettings remove(int index) {
		JOBS_LOCK.lock();
		try {
			// An out-of-range index returns null and changes nothing.
			if (index < 0 || index >= JOBS.size()) return null;
			ExportSettings settings = JOBS.remove(index);
			upsertLifecycle(settings, LifecycleState.CANCELLED, null);
			persistLocked();
			return settings;
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	/**
	 * Indices refer to the list before removal: for [A,B,C], move(0,2) removes A to get [B,C],
	 * then inserts at 2 to give [B,C,A]. The job stays queued, so no catalog write happens.
	 */
	public static boolean move(int from, int to) {
		JOBS_LOCK.lock();
		try {
			if (from < 0 || from >= JOBS.size() || to < 0 || to >= JOBS.size() || from == to) {
				return false;
			}
			ExportSettings settings = JOBS.remove(from);
			JOBS.add(to, settings);
			persistLocked();
			return true;
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	/**
	 * Unlike dequeueFirst, it neither sets the lease nor marks the job RUNNING; markActiveLease
	 * does both separately.
	 */
	public static ExportSettings takeForStart(int index) {
		JOBS_LOCK.lock();
		try {
			if (index < 0 || index >= JOBS.size()) return null;
			ExportSettings settings = JOBS.remove(index);
			persistLocked();
			return settings;
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	/**
	 * Only pending jobs are cancelled; failed jobs and the active lease are kept.
	 */
	public static void clear() {
		JOBS_LOCK.lock();
		try {
			for (ExportSettings settings : JOBS) {
				upsertLifecycle(settings, LifecycleState.CANCELLED, null);
			}
			JOBS.clear();
			persistLocked();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static void markFailed(ExportSettings settings, @Nullable String failure) {
		java.util.Objects.requireNonNull(settings, "settings");
		JOBS_LOCK.lock();
		try {
			ExportSettings tracked = ensureLifecycleDeliverableId(settings);
			// Matches by identity or equals, so an equal copy of the leased settings also releases
			// the lease.
			if (activeLease != null && (activeLease == settings || activeLease.equals(settings))) {
				activeLease = null;
			}
			// Both the caller's instance and the id-tagged copy are removed, because
			// ensureLifecycleDeliverableId may return a different object; each remove drops only
			// the first equal element.
			JOBS.remove(settings);
			JOBS.remove(tracked);
			// Prevents duplicate entries when the same job fails more than once.
			if (!FAILED_JOBS.contains(tracked)) FAILED_JOBS.add(tracked);
			upsertLifecycle(tracked, LifecycleState.FAILED, failure);
			persistLocked();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	/**
	 * Looks the job up by equals in the failed list and appends it to the tail of the pending
	 * queue, returning false if it is not there.
	 */
	public static boolean retry(ExportSettings settings) {
		java.util.Objects.requireNonNull(settings, "settings");
		JOBS_LOCK.lock();
		try {
			int index = FAILED_JOBS.indexOf(settings);
			if (index < 0) return false;
			ExportSettings failedJob = FAILED_JOBS.remove(index);
			upsertLifecycle(failedJob, LifecycleState.QUEUED, null);
			JOBS.add(failedJob);
			persistLocked();
			return true;
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static List<ExportSettings> failedSnapshot() {
		JOBS_LOCK.lock();
		try { return new ArrayList<>(FAILED_JOBS); } finally { JOBS_LOCK.unlock(); }
	}

	public static int failedCount() {
		JOBS_LOCK.lock();
		try { return FAILED_JOBS.size(); } finally { JOBS_LOCK.unlock(); }
	}

	/**
	 * Drops a failed job for good, marks it CANCELLED, and returns false when no equal entry
	 * exists.
	 */
	public static boolean discardFailed(ExportSettings settings) {
		java.util.Objects.requireNonNull(settings, "settings");
		JOBS_LOCK.lock();
		try {
			int index = FAILED_JOBS.indexOf(settings);
			if (index < 0) return false;
			ExportSettings removed = FAILED_JOBS.remove(index);
			upsertLifecycle(removed, LifecycleState.CANCELLED, null);
			persistLocked();
			return true;
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	/**
	 * Rewrites the current state unchanged, for example after a save error was logged.
	 */
	public static void flushPersistence() {
		JOBS_LOCK.lock();
		try {
			persistLocked();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	/**
	 * Replaces any existing lease without removing the settings from JOBS.
	 */
	public static void markActiveLease(ExportSettings settings) {
		java.util.Objects.requireNonNull(settings, "settings");
		JOBS_LOCK.lock();
		try {
			activeLease = settings;
			upsertLifecycle(settings, LifecycleState.RUNNING, null);
			persistLocked();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	public static void clearActiveLease(ExportSettings settings) {
		JOBS_LOCK.lock();
		try {
			// Persists only on a match, so clearing with other settings leaves the lease and file
			// alone.
			if (activeLease == settings || (activeLease != null && activeLease.equals(settings))) {
				activeLease = null;
				persistLocked();
			}
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	/**
	 * Leaves JOBS as it is; only the paths, lease, draining flag and failed list are reset.
	 */
	static void disablePersistenceForTests() {
		JOBS_LOCK.lock();
		try {
			persistenceFile = null;
			lifecycleDataRoot = null;
			activeLease = null;
			drainingQueue = false;
			FAILED_JOBS.clear();
		} finally {
			JOBS_LOCK.unlock();
		}
	}

	private static ExportSettings ensureDeliverableId(ExportSettings settings) {
		java.util.Objects.requireNonNull(settings, "settings");
		// Existing ids are kept so catalog entries keep their key; only a missing id gets a new
		// random UUID.
		return settings.deliverableId() == null ? settings.withDeliverableId(java.util.UUID.randomUUID()) : settings;
	}

	private static ExportSettings ensureLifecycleDeliverableId(ExportSettings settings) {
		java.util.Objects.requireNonNull(settings, "settings");
		return lifecycleDataRoot == null ? settings : ensureDeliverableId(settings);
	}

	private static void upsertLifecycle(ExportSettings settings, LifecycleState state, @Nullable String failure) {
		Path dataRoot = lifecycleDataRoot;
		// Skipped without a data root or an id, so untagged jobs never touch the catalog.
		if (dataRoot == null || settings.deliverableId() == null) return;
		try {
			// A fresh catalog object is built on each call, with the system UTC clock as timestamp
			// source.
			ExportDeliverableCatalog catalog = new ExportDeliverableCatalog(FlashReplayDataDirectories.exportDeliverablesCatalogFile(dataRoot));
			Clock clock = Clock.systemUTC();
			switch (state) {
				case QUEUED -> catalog.upsert(ExportDeliverableFactory.fromQueuedExport(settings.deliverableId(), settings, dataRoot, clock));
				case RUNNING -> catalog.upsert(ExportDeliverableFactory.fromRunningExport(settings.deliverableId(), settings, dataRoot, clock));
				case CANCELLED -> catalog.upsert(ExportDeliverableFactory.fromCancelledExport(settings.deliverableId(), settings, dataRoot, clock));
				case FAILED -> catalog.upsert(ExportDeliverableFactory.fromFailedExport(settings.deliverableId(), settings, dataRoot, clock, failure));
			}
		} catch (IOException | RuntimeException e) {
			// The failure is logged and swallowed, so the queue change above still goes through
			// and is persisted.
			LOGGER.warn("Cannot persist export lifecycle state {}", state, e);
		}
	}

	/**
	 * The caller must hold JOBS_LOCK, because the live lists are handed to the store.
	 */
	private static void persistLocked() {
		if (persistenceFile == null) return;
		try {
			ExportJobQueueStore.saveSnapshot(persistenceFile, JOBS, activeLease, FAILED_JOBS);
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Cannot persist export queue", e);
		}
	}

	private enum LifecycleState {
		QUEUED,
		RUNNING,
		CANCELLED,
		FAILED
	}
}
