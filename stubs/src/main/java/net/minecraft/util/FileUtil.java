// Stand-in for Minecraft's FileUtil (host; not rebuilt): picks a free file name in a folder.
package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUtil {

	private FileUtil() {
	}

	public static String findAvailableName(Path folder, String name, String extension) throws IOException {
		for (char illegal : new char[]{'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '"', ':'}) {
			name = name.replace(illegal, '_');
		}
		// Unlike Minecraft, reserved Windows device names such as CON are not wrapped in
		// underscores here.
		name = name.replaceAll("[./\"]", "_");
		Matcher matcher = Pattern.compile("(?<name>.*) \\((?<count>\\d*)\\)", Pattern.DOTALL).matcher(name);
		int count = 0;
		if (matcher.matches()) {
			name = matcher.group("name");
			count = Integer.parseInt(matcher.group("count"));
		}
		if (name.length() > 255 - extension.length()) {
			name = name.substring(0, 255 - extension.length());
		}
		while (true) {
			String candidate = name;
			if (count != 0) {
				String suffix = " (" + count + ")";
				int maxLength = 255 - suffix.length();
				if (candidate.length() > maxLength) {
					candidate = candidate.substring(0, maxLength);
				}
				candidate = candidate + suffix;
			}
			count++;
			Path full = folder.resolve(candidate + extension);
			try {
				Path created = Files.createDirectory(full);
				Files.deleteIfExists(created);
				return folder.relativize(created).toString();
			} catch (java.nio.file.FileAlreadyExistsException e) {
				// try the next counter
			}
		}
	}
}
