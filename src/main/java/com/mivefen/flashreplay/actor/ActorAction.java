/*
 * Enumerates the discrete actions an actor's action keyframes can record, such as swings, attacks
 * and mounting.
 */
package com.mivefen.flashreplay.actor;

public enum ActorAction {
    SWING_MAIN,
    SWING_OFF,
    USE_ITEM,
    USE_ON_BLOCK,
    ATTACK,
    SNEAK_START,
    SNEAK_STOP,
    JUMP,
    PLACE,
    DROP,
    EAT,
    MOUNT,
    DISMOUNT,
    EF_ANIMATION,
    CUSTOM,
    BREAK,
    INTERACT_ENTITY
}
