/*
 * Checks that KeyframeTrack.createKeyframeChange between two LINEAR camera keyframes blends
 * position, yaw and pitch by the fraction of ticks elapsed between them.
 */
package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KeyframeTrackTest {

    @Test
    void cameraBetweenTwoKeyframesIsBlendedByTheTickFraction() {
        KeyframeTrack track = new KeyframeTrack(CameraKeyframeType.INSTANCE);
        track.keyframesByTick.put(10, new CameraKeyframe(new Vector3d(0, 64, 0), 0, 0, 0, InterpolationType.LINEAR));
        track.keyframesByTick.put(30, new CameraKeyframe(new Vector3d(20, 68, -40), 90, 10, 0, InterpolationType.LINEAR));

        // Tick 15 is 5 of the 20 ticks from 10 to 30, a fraction of 0.25. The second argument is
        // passed as null.
        KeyframeChangeCameraPosition change = (KeyframeChangeCameraPosition) track.createKeyframeChange(15, null);

        Vector3d position = change.position();
        // Expected values: x 0 + 0.25 × 20 = 5, y 64 + 0.25 × 4 = 65, z 0 + 0.25 × -40 = -10, yaw
        // 0.25 × 90 = 22.5, pitch 0.25 × 10 = 2.5.
        assertEquals(5, position.x, 1e-6);
        assertEquals(65, position.y, 1e-6);
        assertEquals(-10, position.z, 1e-6);
        assertEquals(22.5, change.yaw(), 1e-4);
        assertEquals(2.5, change.pitch(), 1e-4);
    }
}
