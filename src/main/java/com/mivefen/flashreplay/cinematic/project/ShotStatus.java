package com.mivefen.flashreplay.cinematic.project;

/**
 * Review state of a shot. A shot without a status reads as DRAFT.
 */
public enum ShotStatus {
    DRAFT,
    READY,
    REJECTED
}
