/*
 * Names an entity type and animation state to bake, plus the start tick and repeat count.
 */
package com.mivefen.flashreplay.actor.animation;

public record MobAnimationBakeRequest(
        String entityTypeId,
        String stateId,
        int startTick,
        int repeats
) {
    /**
     * Null ids become "" and others are trimmed. repeats is floored at 1, so 0 or -3 becomes 1.
     */
    public MobAnimationBakeRequest {
        entityTypeId = clean(entityTypeId);
        stateId = clean(stateId);
        repeats = Math.max(1, repeats);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
