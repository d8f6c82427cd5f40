package com.mivefen.flashreplay.cinematic.project;

/**
 * State of a take within its shot. At most one take per shot is SELECTED; a take without a status
 * reads as WORKING.
 */
public enum TakeStatus {
    WORKING,
    SELECTED
}
