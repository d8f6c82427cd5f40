package com.mivefen.flashreplay.compat.cpm;

/**
 * Resolves the CPM avatar state to apply for a recorded entity. When an entity
 * has no recorded CPM blob the result is the vanilla baseline — an empty blob.
 *
 * @param blob     the resolved CPM blob to apply (empty ⇒ vanilla baseline)
 * @param baseline true when the entity has no CPM blob and the avatar stays at
 *                 the vanilla pose
 */
public record CpmAvatarResolution(CpmAvatarStateBlob blob, boolean baseline) {

    /** The vanilla-baseline resolution: an empty blob, baseline = true. */
    public static CpmAvatarResolution vanilla() {
        // This builds a fresh empty blob on each call. Baseline is true exactly when the blob is
        // empty.
        return new CpmAvatarResolution(new CpmAvatarStateBlob(new byte[0]), true);
    }

    /**
     * Resolve the blob to apply for a recorded entity, given the (possibly null
     * or empty) CPM blob available.
     *
     * @param frameCpm the per-entity CPM blob, or {@code null} when the entity
     *                 has no CPM blob recorded
     * @return the resolution — {@link #vanilla()} when {@code frameCpm} is null
     *         or empty, otherwise the given blob
     */
    public static CpmAvatarResolution resolve(CpmAvatarStateBlob frameCpm) {
        // Null and zero-length are treated alike, so callers need not tell "never recorded" from
        // "recorded empty".
        if (frameCpm == null || frameCpm.isEmpty()) {
            return vanilla();
        }
        return new CpmAvatarResolution(frameCpm, false);
    }

    /**
     * Whether the resolved state should actually be pushed into the CPM runtime.
     *
     * @return {@code true} when {@link #blob()} should be applied
     */
    public boolean shouldApplyCpm() {
        // A baseline resolution carries only an empty blob, so there is nothing to push.
        return !baseline;
    }
}
