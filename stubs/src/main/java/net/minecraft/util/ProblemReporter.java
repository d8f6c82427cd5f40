// Stand-in for Minecraft's ProblemReporter (host; not rebuilt): collects load problems under a path and logs them on close.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public interface ProblemReporter {
	ProblemReporter forChild(PathElement child);

	void report(Problem problem);

	@FunctionalInterface
	interface PathElement {
		String get();
	}

	interface Problem {
		String description();
	}

	class Collector implements ProblemReporter {
		protected final List<String> problems = new ArrayList<>();
		private final String path;

		public Collector() {
			this("");
		}

		Collector(String path) {
			this.path = path;
		}

		@Override
		public ProblemReporter forChild(PathElement child) {
			Collector parent = this;
			return new Collector(path + child.get()) {
				@Override
				public void report(Problem problem) {
					parent.problems.add(path + child.get() + ": " + problem.description());
				}
			};
		}

		@Override
		public void report(Problem problem) {
			problems.add(path + ": " + problem.description());
		}

		public boolean isEmpty() {
			return problems.isEmpty();
		}

		public String getReport() {
			return String.join("\n", problems);
		}
	}

	class ScopedCollector extends Collector implements AutoCloseable {
		private final Logger logger;

		public ScopedCollector(PathElement root, Logger logger) {
			super(root.get());
			this.logger = logger;
		}

		public ScopedCollector(Logger logger) {
			this(() -> "", logger);
		}

		@Override
		public void close() {
			if (!isEmpty()) {
				logger.warn("[{}] Serialization errors:\n{}", getClass().getSimpleName(), getReport());
			}
		}
	}
}
