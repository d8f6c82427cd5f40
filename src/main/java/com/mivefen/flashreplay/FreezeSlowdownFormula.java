package com.mivefen.flashreplay;

/**
 * Shapes how the client slows to a stop while the server is frozen. Over the frozen delay the
 * client offset eases out along 1 - (1 - x)^power, where x is the elapsed share of the delay. It
 * starts at 0, ends at 1, and the power makes the starting slope equal the given derivative (in
 * offset per elapsed tick), so the slowdown joins normal speed without a jump.
 */
public final class FreezeSlowdownFormula {

    private FreezeSlowdownFormula() {
    }

    /**
     * The slope of the curve at 0 is power / frozenDelay, so the power is derivative *
     * frozenDelay. It never drops below 1, where the curve is a straight line.
     */
    public static double getFreezePowerBase(double frozenDelay, double derivative) {
        return Math.max(1.0, derivative * frozenDelay);
    }

    /**
     * Returns the eased offset in [0, 1]; elapsed is clamped to [0, frozenDelay].
     */
    public static double calculateFreezeClientTick(double elapsed, double frozenDelay, double powerBase) {
        if (frozenDelay <= 0.0) {
            return 1.0;
        }
        double progress = Math.max(0.0, Math.min(1.0, elapsed / frozenDelay));
        return 1.0 - Math.pow(1.0 - progress, powerBase);
    }
}
