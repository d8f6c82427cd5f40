// Stand-in for Minecraft's TranslatableContents (host; not rebuilt): a translation key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, String fallback, Object[] args) implements ComponentContents {
	private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

	public String getKey() {
		return key;
	}

	public Object[] getArgs() {
		return args;
	}

	@Override
	public String resolve() {
		String format = fallback != null ? Language.getInstance().getOrDefault(key, fallback) : Language.getInstance().getOrDefault(key);
		StringBuilder out = new StringBuilder();
		Matcher matcher = FORMAT_PATTERN.matcher(format);
		int position = 0;
		int nextArg = 0;
		while (matcher.find(position)) {
			out.append(format, position, matcher.start());
			position = matcher.end();
			String type = matcher.group(2);
			if ("%".equals(type)) {
				out.append('%');
			} else if ("s".equals(type)) {
				int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : nextArg++;
				// An out-of-range index is dropped here; the game's resolution fails and shows the
				// raw format string instead.
				if (index >= 0 && index < args.length) {
					Object arg = args[index];
					out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
				}
			} else {
				// Other specifiers are copied through, while the game treats them as a format
				// error too.
				out.append(matcher.group());
			}
			if (matcher.end() == matcher.start()) {
				break;
			}
		}
		return out.append(format.substring(Math.min(position, format.length()))).toString();
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof TranslatableContents contents && key.equals(contents.key)
				&& java.util.Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
	}

	@Override
	public int hashCode() {
		return 31 * key.hashCode() + Arrays.hashCode(args);
	}

	@Override
	public String toString() {
		return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
	}
}
