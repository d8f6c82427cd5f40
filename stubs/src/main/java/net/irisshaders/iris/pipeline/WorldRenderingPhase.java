// Stand-in for Iris's WorldRenderingPhase (other mod's API): which part of the world is being drawn.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    NONE,
    SKY,
    SUNSET,
    CUSTOM_SKY,
    SUN,
    MOON,
    STARS,
    VOID,
    TERRAIN_SOLID,
    TERRAIN_CUTOUT,
    ENTITIES,
    BLOCK_ENTITIES,
    PARTICLES,
    CLOUDS,
    RAIN_SNOW,
    WORLD_BORDER,
    HAND_SOLID,
    HAND_TRANSLUCENT
}
