/*
 * Builds chunk entry names of the form c<id>.flashreplay and picks the next one as one past the
 * highest id that parses.
 */
package com.mivefen.flashreplay.record;

import java.util.Set;

public final class ReplayChunkNames {
    public static final String PUBLIC_EXTENSION = ".flashreplay";

    private ReplayChunkNames() {
    }

    public static String chunkName(int chunkId) {
        return "c" + chunkId + PUBLIC_EXTENSION;
    }

    /**
     * Names that do not match the pattern count as -1 and are ignored. Gaps are not reused: {c0,
     * c5} gives c6, and an empty set gives c0.
     */
    public static String nextChunkName(Set<String> existingChunkNames) {
        int nextId = 0;
        for (String chunkName : existingChunkNames) {
            int chunkId = chunkId(chunkName);
            if (chunkId >= nextId) {
                nextId = chunkId + 1;
            }
        }
        return chunkName(nextId);
    }

    private static int chunkId(String chunkName) {
        if (chunkName == null || !chunkName.startsWith("c")) {
            return -1;
        }
        if (!chunkName.endsWith(PUBLIC_EXTENSION)) {
            return -1;
        }

        // Strips the leading c and the extension; a non-numeric middle, as in cX.flashreplay,
        // yields -1.
        String suffix = chunkName.substring(1, chunkName.length() - PUBLIC_EXTENSION.length());
        try {
            return Integer.parseInt(suffix);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
