package com.mivefen.flashreplay.editor.ui;

import org.joml.Vector3d;

/**
 * The camera origin and angles a keyframe copy was made at ({@code old*}) and the ones it is pasted
 * at ({@code new*}). Pasting moves the copied keyframes by the difference; a null origin leaves
 * positions where they were copied.
 */
public class KeyframeRelativeOffsets {
    public Vector3d oldOrigin = null;
    public Vector3d newOrigin = null;
    public float oldYaw = 0.0F;
    public float newYaw = 0.0F;
    public float oldPitch = 0.0F;
    public float newPitch = 0.0F;
}
