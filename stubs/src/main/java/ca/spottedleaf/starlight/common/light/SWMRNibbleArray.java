// Stand-in for Starlight's SWMRNibbleArray (other mod's API): one section's 4-bit light values.
package ca.spottedleaf.starlight.common.light;

import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

public final class SWMRNibbleArray {
    public static final int ARRAY_SIZE = 16 * 16 * 16 / 2;

    @Nullable
    private final byte[] storage;

    /** An empty (all-zero) section when storage is null. */
    public SWMRNibbleArray(@Nullable byte[] storage) {
        if (storage != null && storage.length != ARRAY_SIZE) {
            throw new IllegalArgumentException("Nibble array must hold " + ARRAY_SIZE + " bytes, got " + storage.length);
        }
        this.storage = storage;
    }

    public static SWMRNibbleArray fromVanilla(DataLayer layer) {
        return new SWMRNibbleArray(layer.isEmpty() ? null : layer.getData().clone());
    }

    public boolean isNullNibble() {
        return storage == null;
    }

    public int get(int x, int y, int z) {
        if (storage == null) {
            return 0;
        }
        int index = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        return storage[index >>> 1] >>> ((index & 1) << 2) & 15;
    }
}
