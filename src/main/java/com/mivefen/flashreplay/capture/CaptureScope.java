package com.mivefen.flashreplay.capture;

/**
 * The data a replay capture can include; profiles decide which scopes are actually recorded.
 */
public enum CaptureScope {
    /**
     * WORLD and PLAYER are always captured, whatever the profile lists.
     */
    PLAYER,
    ENTITIES,
    WORLD,
    CHAT,
    SOUND,
    PARTICLES
}
