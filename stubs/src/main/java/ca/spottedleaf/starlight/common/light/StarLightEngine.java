// Stand-in for Starlight's StarLightEngine (other mod's API): the per-chunk light section arrays it keeps.
package ca.spottedleaf.starlight.common.light;

import net.minecraft.world.level.LevelHeightAccessor;

public class StarLightEngine {
    /** One empty array per light section of the level (its block sections plus one above and below). */
    public static SWMRNibbleArray[] getFilledEmptyLight(LevelHeightAccessor level) {
        int sections = level.getHeight() / 16 + 2;
        SWMRNibbleArray[] arrays = new SWMRNibbleArray[sections];
        for (int i = 0; i < sections; i++) {
            arrays[i] = new SWMRNibbleArray(null);
        }
        return arrays;
    }
}
