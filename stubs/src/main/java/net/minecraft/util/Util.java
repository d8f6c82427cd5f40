// Stand-in for Minecraft's Util (host; not rebuilt): clock, background executor and the platform opener.
package net.minecraft.util;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class Util {
	/**
	 * A cached pool of daemon threads all named Worker-Main in this stub; Minecraft's background
	 * executor is a pool sized from the processor count with numbered worker threads.
	 */
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Worker-Main");
		thread.setDaemon(true);
		return thread;
	});

	private Util() {
	}

	public static long getMillis() {
		return getNanos() / 1000000L;
	}

	public static long getNanos() {
		return System.nanoTime();
	}

	public static long getEpochMillis() {
		return System.currentTimeMillis();
	}

	public static ExecutorService backgroundExecutor() {
		return BACKGROUND;
	}

	// Runs the task with an executor whose work the calling thread performs until the result is ready.
	public static <T> CompletableFuture<T> blockUntilDone(Function<Executor, CompletableFuture<T>> task) {
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
		CompletableFuture<T> future = task.apply(queue::add);
		while (!future.isDone()) {
			try {
				Runnable next = queue.poll(10L, TimeUnit.MILLISECONDS);
				if (next != null) {
					next.run();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				future.completeExceptionally(e);
			}
		}
		return future;
	}

	public static OS getPlatform() {
		String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		if (name.contains("win")) {
			return OS.WINDOWS;
		}
		if (name.contains("mac")) {
			return OS.OSX;
		}
		if (name.contains("solaris") || name.contains("sunos")) {
			return OS.SOLARIS;
		}
		if (name.contains("linux") || name.contains("unix")) {
			return OS.LINUX;
		}
		return OS.UNKNOWN;
	}

	public enum OS {
		LINUX("linux"),
		SOLARIS("solaris"),
		WINDOWS("windows"),
		OSX("mac"),
		UNKNOWN("unknown");

		private final String telemetryName;

		OS(String telemetryName) {
			this.telemetryName = telemetryName;
		}

		public String telemetryName() {
			return telemetryName;
		}

		public void openUri(URI uri) {
			String target = uri.toString();
			String[] command = switch (this) {
				case WINDOWS -> new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
				case OSX -> new String[]{"open", target};
				default -> new String[]{"xdg-open", "file".equals(uri.getScheme()) ? target.replace("file:", "file://") : target};
			};
			try {
				new ProcessBuilder(command).start();
			} catch (Exception e) {
				throw new IllegalStateException("Couldn't open location '" + uri + "'", e);
			}
		}

		public void openUri(String uri) {
			openUri(URI.create(uri));
		}

		public void openFile(File file) {
			openUri(file.toURI());
		}

		public void openPath(Path path) {
			openUri(path.toUri());
		}
	}
}
