package com.mivefen.flashreplay.visuals;

import org.joml.Vector3f;

/**
 * Geometry for the line vertex format, whose normal carries the segment direction.
 */
final class ShapeLineGeometry {
    private ShapeLineGeometry() {
    }

    /** The unit direction from the first point to the second; zero for a degenerate segment. */
    static Vector3f normal(float x0, float y0, float z0, float x1, float y1, float z1) {
        Vector3f direction = new Vector3f(x1 - x0, y1 - y0, z1 - z0);
        float length = direction.length();
        if (length <= 1.0E-6f) {
            return new Vector3f();
        }
        return direction.div(length);
    }
}
