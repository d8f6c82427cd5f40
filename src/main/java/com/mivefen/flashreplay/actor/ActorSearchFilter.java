package com.mivefen.flashreplay.actor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Shared, case-insensitive substring matching for pickers and searches.
 */
public final class ActorSearchFilter {
    private ActorSearchFilter() {
    }

    /** True when {@code name} contains {@code query} case-insensitively; blank query matches all. */
    public static boolean matches(String name, String query) {
        if (query == null || query.isBlank()) return true;
        boolean hasName = name != null;
        // The query is trimmed but the name is not, so the query " Steve " still matches "Steve".
        String normalizedQuery = query.trim().toLowerCase(Locale.ROOT);
        // A null name never matches a non-blank query.
        return hasName && name.toLowerCase(Locale.ROOT).contains(normalizedQuery);
    }

    /** Returns the items whose name matches, preserving the supplied order. */
    public static <T> List<T> filter(List<T> items, Function<T, String> nameOf, String query) {
        // A blank query returns the same list instance, nulls included. Any other query returns a
        // new list with the null items dropped.
        if (query == null || query.isBlank()) return items;
        List<T> out = new ArrayList<>();
        for (T item : items) {
            if (item != null && matches(nameOf.apply(item), query)) out.add(item);
        }
        return out;
    }
}
