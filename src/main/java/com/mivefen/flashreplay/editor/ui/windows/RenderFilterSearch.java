/*
 * Keeps items whose derived name contains the query and puts prefix matches first. Callers
 * lower-case both the names and the query so matching ignores case.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class RenderFilterSearch {

	private RenderFilterSearch() {}

	/** Matches at the beginning first, then matches anywhere, both kept in source order. */
	static <S, T> List<T> rank(Iterable<S> source,
	                           Function<S, T> valueOf,
	                           Function<T, String> loweredNameOf,
	                           String loweredQuery) {
		List<T> startsWith = new ArrayList<>();
		List<T> contains = new ArrayList<>();
		for (S item : source) {
			T value = valueOf.apply(item);
			// Null mapped values are dropped before naming.
			if (value == null) {
				continue;
			}
			String name = loweredNameOf.apply(value);
			// An empty query prefixes every name, so every value comes back in source order. The
			// query ar on arrow, bar, cat yields arrow then bar.
			if (name.startsWith(loweredQuery)) {
				startsWith.add(value);
			} else if (name.contains(loweredQuery)) {
				contains.add(value);
			}
		}
		startsWith.addAll(contains);
		return startsWith;
	}
}
