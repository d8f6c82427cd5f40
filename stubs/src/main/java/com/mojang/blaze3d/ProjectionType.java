// Stand-in for Minecraft's ProjectionType (host; not rebuilt): only the members FlashReplay calls.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE, ORTHOGRAPHIC;
}
