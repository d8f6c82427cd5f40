/*
 * Hands completion of one replay server tick from the thread running the tick to a thread waiting
 * on it. The waiter calls begin() before the tick is triggered. The ticking side later calls
 * complete() or fail() on whichever request is current. The waiter then blocks in await() for up
 * to 300,000 ms and gets an IllegalStateException on timeout, failure or interrupt.
 */
package com.mivefen.flashreplay.exporting;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class ExportServerTickGate {
	private static final long TICK_TIMEOUT_MS = 300_000L;

	private final AtomicReference<Request> current = new AtomicReference<>();

	Request begin() {
		Request request = new Request();
		this.current.set(request);
		return request;
	}

	void complete() {
		Request request = this.current.get();
		if (request != null) {
			request.complete(null);
		}
	}

	void fail(Throwable cause) {
		Request request = this.current.get();
		if (request != null) {
			// A null cause is replaced because a null failure means success, and await() must not
			// mistake a failed tick for a completed one.
			request.complete(cause != null ? cause : new IllegalStateException("Replay server tick aborted before signalling completion"));
		}
	}

	void await(Request request) {
		try {
			if (!request.await(TICK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				throw new IllegalStateException("Replay server tick did not complete within "
						+ TICK_TIMEOUT_MS + " ms — the tick may have stalled; aborting export.");
			}
			Throwable failure = request.failure();
			if (failure != null) {
				throw new IllegalStateException("Replay server tick failed before completing the export frame", failure);
			}
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for replay server tick", exception);
		} finally {
			// compareAndSet clears the slot only if it still holds this request, so a newer
			// begin() is not wiped by an older await().
			this.current.compareAndSet(request, null);
		}
	}

	static final class Request {
		private final CountDownLatch completed = new CountDownLatch(1);
		private volatile Throwable failure;

		private Request() {
		}

		private void complete(Throwable failure) {
			this.failure = failure;
			this.completed.countDown();
		}

		private boolean await(long timeout, TimeUnit unit) throws InterruptedException {
			return this.completed.await(timeout, unit);
		}

		private Throwable failure() {
			return this.failure;
		}
	}
}
