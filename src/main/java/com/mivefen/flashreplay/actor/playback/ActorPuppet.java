package com.mivefen.flashreplay.actor.playback;

/**
 * Marker for entities the ActorDirector drives as puppets (e.g. {@link ActorMobPuppet}).
 */
public interface ActorPuppet {
}
