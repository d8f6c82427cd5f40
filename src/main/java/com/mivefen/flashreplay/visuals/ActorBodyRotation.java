/*
 * Holds an actor's body pitch and roll in degrees; isActive is true only when either angle is
 * finite and nonzero.
 */
package com.mivefen.flashreplay.visuals;

public record ActorBodyRotation(float pitch, float roll) {

    public static final ActorBodyRotation NONE = new ActorBodyRotation(0f, 0f);

    public boolean isActive() {
        return (Float.isFinite(pitch) && pitch != 0f) || (Float.isFinite(roll) && roll != 0f);
    }
}
