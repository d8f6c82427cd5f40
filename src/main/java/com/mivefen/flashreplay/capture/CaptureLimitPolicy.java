package com.mivefen.flashreplay.capture;

/**
 * Resource-limit decisions for one capture-session segment. Tick and byte limits share one
 * policy and lead to the same rotate-or-stop decision.
 *
 * @param maxTicks 0 = unlimited
 * @param maxBytes 0 = unlimited
 * @param rotateOnLimit true = rotate into a new file segment; false = stop the capture
 */
public record CaptureLimitPolicy(int maxTicks, long maxBytes, boolean rotateOnLimit) {

    /** Continue, rotate into a fresh segment, or stop the capture. */
    public enum Decision { CONTINUE, ROTATE, STOP }

    /**
     * Both limits are 0, so evaluate always returns CONTINUE, and rotateOnLimit is never
     * consulted.
     */
    public static CaptureLimitPolicy unlimited() {
        return new CaptureLimitPolicy(0, 0, false);
    }

    public boolean hasTickLimit() {
        return this.maxTicks > 0;
    }

    public boolean hasByteLimit() {
        return this.maxBytes > 0;
    }

    /** Evaluates the written totals of the current segment against the configured limits. */
    public Decision evaluate(int recordedTicks, long recordedBytes) {
        // Either limit alone is enough, and ">=" means exactly reaching it counts. A limit of 0 is
        // skipped, so it never triggers.
        boolean reached = (this.hasTickLimit() && recordedTicks >= this.maxTicks)
                || (this.hasByteLimit() && recordedBytes >= this.maxBytes);
        if (!reached) {
            return Decision.CONTINUE;
        }
        // Both limits share this flag, so a byte hit and a tick hit always produce the same
        // decision.
        return this.rotateOnLimit ? Decision.ROTATE : Decision.STOP;
    }
}
