package com.mivefen.flashreplay.actor.placement;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a crowd spawn copy index to a weighted skin pick, and shuffles the copies
 * via a seeded Fisher–Yates. Pure helpers only — no Minecraft types, no global RNG.
 */
public final class VariantSkinPool {
    // SplitMix64-style increment and mixing constants.
    private static final long GOLDEN_GAMMA = -7046029254386353131L;
    private static final long MURMUR_MIX_1 = -4658895280553007687L;
    private static final long MURMUR_MIX_2 = -7723592293110705685L;

    /** Returned by {@link #resolveSkin} when no skin applies (caller inherits). */
    private static final String NO_SKIN = null;
    /**
     * Valid weights are always at least 1, so this value never collides with a parsed one.
     */
    private static final int SENTINEL_WEIGHT_PARSE_FAILED = Integer.MIN_VALUE;

    private VariantSkinPool() {}

    /**
     * Parses {@code "path.png*40; alpha.png*35;beta.png*25"} (split on {@code ;}) into a flat
     * skin pool. A trailing {@code *weight} expands that path into {@code weight} entries;
     * weights below 1 count once, and an unparseable weight keeps the whole entry as the path.
     * Trims around the separator and weight. Entries with a blank path are discarded.
     */
    public static List<String> parse(String raw) {
        List<String> pool = new ArrayList<>();
        if (raw == null) return pool;
        // Example: "a.png*3; b.png" gives [a.png, a.png, a.png, b.png].
        for (String part : raw.split(";")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            String path = trimmed;
            int weight = 1;
            int star = trimmed.lastIndexOf('*');
            // The star needs text on both sides, so "*3" and "a.png*" stay whole paths. Only the
            // last star is read as a weight.
            if (star > 0 && star < trimmed.length() - 1) {
                int parsedWeight = parsePositiveInt(trimmed.substring(star + 1).trim());
                // A non-numeric tail, as in "a*b.png", keeps the whole entry, star included, as
                // the path.
                if (parsedWeight != SENTINEL_WEIGHT_PARSE_FAILED) {
                    path = trimmed.substring(0, star).trim();
                    weight = parsedWeight;
                }
            }
            if (path.isEmpty()) continue;
            // The weight expands into that many copies, so resolveSkin picks in proportion by
            // index.
            for (int i = 0; i < weight; i++) pool.add(path);
        }
        return pool;
    }

    /** Pool non-empty && copyIndex≥0 → {@code pool.get(copyIndex % pool.size())}; else {@code null} (inherit). */
    public static String resolveSkin(List<String> pool, int copyIndex) {
        if (pool == null || pool.isEmpty() || copyIndex < 0) return NO_SKIN;
        // Wraps around the pool: size 3 and copyIndex 7 pick entry 1.
        return pool.get(copyIndex % pool.size());
    }

    /**
     * Deterministic Fisher–Yates driven by a seeded mixing stream — same {@code seed} +
     * same {@code pool} → exact same order. Operates on a copy; the incoming list is never
     * mutated. A {@code null} pool yields an empty list.
     */
    public static List<String> shuffleSeeded(List<String> pool, long seed) {
        List<String> shuffled = new ArrayList<>(pool == null ? List.of() : pool);
        long state = seed;
        for (int i = shuffled.size() - 1; i > 0; i--) {
            // The state advances by GOLDEN_GAMMA before each mix, so each swap draws a fresh value
            // from the seed.
            state = mix(state + GOLDEN_GAMMA);
            // floorMod keeps j in [0, i] even when the mixed state is negative.
            int j = (int) Math.floorMod(state, i + 1L);
            String swap = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, swap);
        }
        return shuffled;
    }

    private static int parsePositiveInt(String value) {
        // Unparseable input yields the sentinel; values below 1 clamp to 1.
        if (value.isEmpty()) return SENTINEL_WEIGHT_PARSE_FAILED;
        try {
            int parsed = Integer.parseInt(value);
            // Zero and negative weights count once, so "a.png*-2" gives one entry.
            return parsed >= 1 ? parsed : 1;
        } catch (NumberFormatException ignored) {
            return SENTINEL_WEIGHT_PARSE_FAILED;
        }
    }

    // SplitMix64 finalizer.
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * MURMUR_MIX_1;
        z = (z ^ (z >>> 27)) * MURMUR_MIX_2;
        return z ^ (z >>> 31);
    }
}
