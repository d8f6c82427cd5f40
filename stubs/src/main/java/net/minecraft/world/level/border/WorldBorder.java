// Stand-in for Minecraft's WorldBorder (host; not rebuilt): only the members FlashReplay calls. Keeps the
// centre, warnings and size, interpolating a size change over wall-clock milliseconds.
package net.minecraft.world.level.border;

import net.minecraft.util.Util;

/**
 * Setters here only store the value, while the game's WorldBorder also notifies its registered
 * listeners of each change.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double fromSize = 5.999997E7;
    private double toSize = 5.999997E7;
    private long lerpStartMillis;
    private long lerpDuration;
    private int absoluteMaxSize = 29999984;
    private int warningBlocks = 5;
    private int warningTime = 15;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double getSize() {
        long elapsed = Util.getMillis() - lerpStartMillis;
        if (lerpDuration <= 0 || elapsed >= lerpDuration) {
            return toSize;
        }
        double progress = Math.max(0.0, elapsed / (double) lerpDuration);
        return fromSize + (toSize - fromSize) * progress;
    }

    public void setSize(double size) {
        fromSize = size;
        toSize = size;
        lerpDuration = 0;
    }

    public void lerpSizeBetween(double from, double to, long duration, long startMillis) {
        fromSize = from;
        toSize = to;
        lerpDuration = duration;
        lerpStartMillis = startMillis;
    }

    public double getLerpTarget() {
        return toSize;
    }

    public long getLerpRemainingTime() {
        return Math.max(0L, lerpDuration - (Util.getMillis() - lerpStartMillis));
    }

    public int getAbsoluteMaxSize() {
        return absoluteMaxSize;
    }

    public void setAbsoluteMaxSize(int absoluteMaxSize) {
        this.absoluteMaxSize = absoluteMaxSize;
    }

    public int getWarningBlocks() {
        return warningBlocks;
    }

    public void setWarningBlocks(int warningBlocks) {
        this.warningBlocks = warningBlocks;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }
}
