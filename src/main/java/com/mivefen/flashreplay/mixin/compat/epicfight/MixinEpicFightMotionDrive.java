/*
 * Declares an empty class with no annotations or members.
 */
package com.mivefen.flashreplay.mixin.compat.epicfight;

public class MixinEpicFightMotionDrive {
}
