// Stand-in for Minecraft's FormattedCharSequence (host; not rebuilt): styled text fed code point by code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = sink -> true;

	boolean accept(FormattedCharSink sink);

	static FormattedCharSequence forward(String text, Style style) {
		return text.isEmpty() ? EMPTY : sink -> {
			for (int i = 0; i < text.length(); ) {
				int codePoint = text.codePointAt(i);
				if (!sink.accept(i, style, codePoint)) {
					return false;
				}
				i += Character.charCount(codePoint);
			}
			return true;
		};
	}
}
