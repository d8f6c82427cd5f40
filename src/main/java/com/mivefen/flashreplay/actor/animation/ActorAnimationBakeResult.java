/*
 * Reports whether a bake wrote anything and how many animation, pose and motion keyframes it
 * produced.
 */
package com.mivefen.flashreplay.actor.animation;

public record ActorAnimationBakeResult(
        boolean applied,
        int animationKeyframesWritten,
        int poseKeyframesWritten,
        int motionKeyframesWritten
) {
    /**
     * Not applied, with every count zero.
     */
    public static ActorAnimationBakeResult empty() {
        return new ActorAnimationBakeResult(false, 0, 0, 0);
    }

    /**
     * Marks the result applied even when all three counts are zero.
     */
    public static ActorAnimationBakeResult written(int animationKeyframesWritten, int poseKeyframesWritten,
                                                   int motionKeyframesWritten) {
        return new ActorAnimationBakeResult(true, animationKeyframesWritten, poseKeyframesWritten,
                motionKeyframesWritten);
    }
}
