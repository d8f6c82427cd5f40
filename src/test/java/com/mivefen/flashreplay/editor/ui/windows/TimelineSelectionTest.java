/*
 * Checks a copy and paste round trip of camera keyframes. collectCopy captures the selection
 * relative to a reference position. The clipboard then goes through FlashReplayGson's JSON form
 * and back, as a paste would read it. Each SavedTrack is applied to an empty scene at a paste
 * tick, with KeyframeRelativeOffsets moving positions from the old origin to the new one.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.editor.CopiedKeyframes;
import com.mivefen.flashreplay.editor.SavedTrack;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.KeyframeRelativeOffsets;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;
import java.util.Set;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TimelineSelectionTest {
    @Test
    void copiedKeyframesPasteAtTheCursorMovedToTheNewOrigin() {
        EditorScene source = new EditorScene("Scene 1");
        source.keyframeTracks.add(new KeyframeTrack(CameraKeyframeType.INSTANCE));
        source.keyframeTracks.get(0).keyframesByTick.put(120, new CameraKeyframe(new Vector3d(10, 64, 10), 0f, 0f, 0f));
        // The two keys are 20 ticks and 2 blocks along x apart; both gaps must survive the paste.
        source.keyframeTracks.get(0).keyframesByTick.put(140, new CameraKeyframe(new Vector3d(12, 64, 10), 0f, 0f, 0f));
        List<SelectedKeyframes> selection = List.of(new SelectedKeyframes(
                CameraKeyframeType.INSTANCE, 0, new IntOpenHashSet(new int[]{120, 140})));

        // Copied relative to the player at (0, 64, 0), through the clipboard's JSON form.
        CopiedKeyframes copied = TimelineSelection.collectCopy(source, selection, 1000, new Vector3d(0, 64, 0), null, null).clipboard();
        // The JSON round trip proves that relativePosition and the tracks survive serialization,
        // not just the in-memory object.
        CopiedKeyframes pasted = FlashReplayGson.COMPRESSED.fromJson(FlashReplayGson.COMPRESSED.toJson(copied), CopiedKeyframes.class);

        // Pasted at tick 500 with the player now at (100, 70, 100), into an empty scene.
        EditorScene target = new EditorScene("Scene 2");
        KeyframeRelativeOffsets offsets = new KeyframeRelativeOffsets();
        // The old origin is the position recorded at copy time, (0, 64, 0) here.
        offsets.oldOrigin = pasted.relativePosition;
        offsets.newOrigin = new Vector3d(100, 70, 100);
        int written = 0;
        for (SavedTrack track : pasted.tracks()) {
            // applyToScene returns how many keyframes it wrote into the target; 500 is the paste
            // tick and 1000 the replay length.
            written += track.applyToScene(target, 500, 1000, offsets);
        }

        assertEquals(2, written);
        KeyframeTrack track = target.keyframeTracks.get(0);
        // The earliest copied key lands on the paste tick: 120 -> 500 and 140 -> 520, keeping the
        // 20-tick gap.
        assertEquals(Set.of(500, 520), track.keyframesByTick.keySet());
        // Positions move by newOrigin - oldOrigin = (100, 6, 100): (10, 64, 10) becomes (110, 70,
        // 110), and (12, 64, 10) becomes (112, 70, 110).
        assertEquals(new Vector3d(110, 70, 110), ((CameraKeyframe) track.keyframesByTick.get(500)).position);
        assertEquals(new Vector3d(112, 70, 110), ((CameraKeyframe) track.keyframesByTick.get(520)).position);
    }
}
