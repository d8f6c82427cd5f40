// Stand-in for Starlight's SWMRNibbleArray (other mod's API): one section's 4-bit light values.
package ca.spottedleaf.starlight.common.light;

import net.minecraft.world.level.chunk.DataLayer;

import org.jetbrains.annotations.Nullable;

public final class SWMRNibbleArray {
    /** Null for a section with no light data. */
    @Nullable
    private final byte[] storage;

    public SWMRNibbleArray(@Nullable byte[] storage) {
        this.storage = storage;
    }

    public static SWMRNibbleArray fromVanilla(DataLayer layer) {
        return new SWMRNibbleArray(layer.isEmpty() ? null : layer.getData().clone());
    }
}
