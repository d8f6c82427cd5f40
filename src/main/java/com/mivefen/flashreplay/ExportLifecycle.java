/*
 * Lock-guarded helpers for a single active-job slot, reached through getter and setter callbacks
 * so the slot itself stays with the caller. Each mutator does its check and its set under the
 * caller's lock, so two threads cannot both install a job.
 */
package com.mivefen.flashreplay;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class ExportLifecycle {

	private ExportLifecycle() {
	}

	static <T> boolean hasActive(Supplier<T> currentJob) {
		// Reads the slot without taking the lock, so the answer can be out of date.
		return currentJob.get() != null;
	}

	static <T> T installIfIdle(Object lock, Supplier<T> currentJob, Consumer<T> setJob, Supplier<T> jobFactory) {
		synchronized (lock) {
			if (currentJob.get() != null) {
				return null;
			}
			// The factory runs while the lock is held.
			T job = jobFactory.get();
			setJob.accept(job);
			return job;
		}
	}

	static <T> T takeActive(Object lock, Supplier<T> currentJob, Consumer<T> setJob) {
		synchronized (lock) {
			T job = currentJob.get();
			if (job == null) {
				return null;
			}
			setJob.accept(null);
			return job;
		}
	}

	static <T> boolean clearIfActive(Object lock, Supplier<T> currentJob, Consumer<T> setJob, T expectedJob) {
		synchronized (lock) {
			// Compares by reference, so only the exact expected job is cleared.
			if (currentJob.get() != expectedJob) {
				return false;
			}
			setJob.accept(null);
			return true;
		}
	}

	static <S, T> T installDequeuedIfIdle(Object lock, boolean drainingQueue, Supplier<T> currentJob,
			Supplier<S> dequeueFirst, java.util.function.Function<S, T> jobFactory, Consumer<T> setJob, Runnable stopDraining) {
		synchronized (lock) {
			if (!drainingQueue || currentJob.get() != null) {
				return null;
			}

			S settings = dequeueFirst.get();
			// An empty queue ends draining and installs nothing; while draining is off or a job is
			// active, the queue is left untouched.
			if (settings == null) {
				stopDraining.run();
				return null;
			}

			T job = jobFactory.apply(settings);
			setJob.accept(job);
			return job;
		}
	}
}
