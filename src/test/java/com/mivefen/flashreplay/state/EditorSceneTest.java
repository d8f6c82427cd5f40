/*
 * Checks EditorScene undo and redo over setKeyframe. One edit replaces the FOV 70 keyframe at tick
 * 20 with 30, and the other adds 90 at tick 40. Undo reverses the newest edit first, and redo
 * reapplies them oldest first.
 */
package com.mivefen.flashreplay.state;

import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class EditorSceneTest {

    @Test
    void undoRestoresTheReplacedKeyframeAndRedoPutsTheEditBack() {
        EditorScene scene = new EditorScene("Scene 1");
        KeyframeTrack track = new KeyframeTrack(FOVKeyframeType.INSTANCE);
        track.keyframesByTick.put(20, new FOVKeyframe(70));
        scene.keyframeTracks.add(track);
        List<String> messages = new ArrayList<>();

        scene.setKeyframe(0, 20, new FOVKeyframe(30));
        scene.setKeyframe(0, 40, new FOVKeyframe(90));
        // The first undo removes the tick 40 keyframe, and the second puts 70 back at tick 20.
        scene.undo(messages::add);
        scene.undo(messages::add);

        assertFalse(track.keyframesByTick.containsKey(40));
        assertEquals(70, ((FOVKeyframe) track.keyframesByTick.get(20)).fov);

        scene.redo(messages::add);
        assertEquals(30, ((FOVKeyframe) track.keyframesByTick.get(20)).fov);
        assertFalse(track.keyframesByTick.containsKey(40));
        scene.redo(messages::add);
        assertEquals(90, ((FOVKeyframe) track.keyframesByTick.get(40)).fov);
        // Each undo and redo reports one message, so two undos and two redos give four.
        assertEquals(4, messages.size());
    }
}
