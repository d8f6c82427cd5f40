/*
 * Packs two int coordinates into one long, with x in the low 32 bits and z in the high 32, and
 * unpacks them; masking stops a negative x from filling the high half with sign bits.
 */
package com.mivefen.flashreplay.util;

public final class ChunkKeys {
    private ChunkKeys() {
    }

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static int x(long packed) {
        return (int)(packed & 0xFFFFFFFFL);
    }

    public static int z(long packed) {
        return (int)((packed >>> 32) & 0xFFFFFFFFL);
    }
}
