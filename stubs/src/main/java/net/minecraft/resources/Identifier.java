// Stand-in for Minecraft's Identifier (host; not rebuilt): a namespaced resource name "namespace:path".
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
	public static final char NAMESPACE_SEPARATOR = ':';
	public static final String DEFAULT_NAMESPACE = "minecraft";
	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		// Invalid names raise IllegalArgumentException here, whereas the game throws its own
		// identifier exception type, so code catching that type would not catch these.
		if (!isValidNamespace(namespace)) {
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
		}
		if (!isValidPath(path)) {
			throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
		}
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	public static Identifier parse(String location) {
		int split = location.indexOf(NAMESPACE_SEPARATOR);
		if (split < 0) {
			return withDefaultNamespace(location);
		}
		String namespace = location.substring(0, split);
		return fromNamespaceAndPath(namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace, location.substring(split + 1));
	}

	public static Identifier tryParse(String location) {
		if (location == null) {
			return null;
		}
		try {
			return parse(location);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static Identifier tryBuild(String namespace, String path) {
		return isValidNamespace(namespace) && isValidPath(path) ? new Identifier(namespace, path) : null;
	}

	public static boolean isValidNamespace(String namespace) {
		if (namespace == null) {
			return false;
		}
		for (int i = 0; i < namespace.length(); i++) {
			char c = namespace.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isValidPath(String path) {
		if (path == null) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
				return false;
			}
		}
		return true;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	public Identifier withPath(String newPath) {
		return fromNamespaceAndPath(namespace, newPath);
	}

	public Identifier withPath(java.util.function.UnaryOperator<String> modifier) {
		return withPath(modifier.apply(path));
	}

	public Identifier withPrefix(String prefix) {
		return withPath(prefix + path);
	}

	public Identifier withSuffix(String suffix) {
		return withPath(path + suffix);
	}

	public String toLanguageKey() {
		return namespace + "." + path;
	}

	public String toLanguageKey(String type) {
		return type + "." + toLanguageKey();
	}

	public String toShortLanguageKey() {
		return DEFAULT_NAMESPACE.equals(namespace) ? path : toLanguageKey();
	}

	@Override
	public String toString() {
		return namespace + NAMESPACE_SEPARATOR + path;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(Identifier other) {
		int result = path.compareTo(other.path);
		return result != 0 ? result : namespace.compareTo(other.namespace);
	}
}
