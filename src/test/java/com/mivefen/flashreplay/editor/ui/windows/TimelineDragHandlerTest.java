/*
 * Tests the timeline's keyframe drag paths against the static frame state in TimelineWindow.
 * beginSceneFrame opens a frame on an EditorState, and the layout setters fix how pixels map to
 * ticks. The @AfterEach ends the frame and resets interaction state so nothing carries into the
 * next test. The first test checks the playhead snap delta and that a grab's CommitResult, pushed
 * as a history entry, can be undone. The second checks that moves clamped at the replay end leave
 * keyframes in place instead of overwriting one.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.keyframe.impl.TimelapseKeyframe;
import com.mivefen.flashreplay.keyframe.types.TimelapseKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimelineDragHandlerTest {
    @AfterEach
    void endFrame() {
        // Runs after every test, pass or fail, so a frame opened by a test is always closed before
        // the interaction state is cleared.
        TimelineWindow.endSceneFrame();
        TimelineWindow.resetInteractionState();
    }

    @Test
    void draggedKeyframesMoveSnapToThePlayheadAndUndo() {
        EditorState state = new EditorState();
        // The frame must open, since editorScene() below reads the scene of the open frame.
        assertTrue(TimelineWindow.beginSceneFrame(state));
        TimelineWindow.setTotalReplayTicks(1000);
        TimelineWindow.setLayoutMetrics(10, 20, 20, 58, 100, 10);
        // With 1000 ticks across a 1000 px timeline, one tick is one pixel, so the tick distances
        // below read directly as pixels.
        TimelineWindow.setTimelineWidth(1000);

        // Dragging the anchor at 200 by 97 ticks lands 3 px from a playhead at 300: it snaps on.
        assertEquals(100, TimelineDragHandler.playheadSnapDelta(300, 200, 97, 0f, 10));
        // The returned delta is the full offset 300 - 200 = 100, not the 97 dragged. A 50-tick
        // drag lands at 250, 50 px short of the playhead, and Integer.MIN_VALUE is the no-snap
        // answer.
        assertEquals(Integer.MIN_VALUE, TimelineDragHandler.playheadSnapDelta(300, 200, 50, 0f, 10));

        EditorScene scene = TimelineWindow.editorScene();
        scene.keyframeTracks.add(new KeyframeTrack(TimelapseKeyframeType.INSTANCE));
        scene.keyframeTracks.get(0).keyframesByTick.put(100, new TimelapseKeyframe(0));
        scene.keyframeTracks.get(0).keyframesByTick.put(110, new TimelapseKeyframe(0));
        // A mutable set: the assertion below shows applyGrabToScene rewrites it in place to the
        // moved ticks, so the selection follows its keyframes.
        IntSet ticks = new IntOpenHashSet(new int[]{100, 110});
        List<SelectedKeyframes> selection = List.of(new SelectedKeyframes(TimelapseKeyframeType.INSTANCE, 0, ticks));

        // A 30-tick grab shifts both keys: 100 -> 130 and 110 -> 140, well inside the 1000-tick
        // replay.
        TimelineDragHandler.CommitResult moved = TimelineDragHandler.applyGrabToScene(
                scene, selection, new TimelineDragHandler.GrabMovementInfo(30, -1, 0f), 1000, false);
        // The scene is already changed here; the entry only stores undo and redo so that
        // scene.undo below has something to reverse.
        scene.push(new EditorSceneHistoryEntry(moved.undo(), moved.redo(), "move"));
        assertEquals(2, moved.movedKeyframes());
        assertEquals(Set.of(130, 140), scene.keyframeTracks.get(0).keyframesByTick.keySet());
        assertEquals(IntSet.of(130, 140), ticks);

        // The message callback is ignored; undo alone must put the keys back at 100 and 110.
        scene.undo(message -> { });
        assertEquals(Set.of(100, 110), scene.keyframeTracks.get(0).keyframesByTick.keySet());
    }

    @Test
    void keyframesMovedOntoOneHeldAtTheEndStayInsteadOfOverwritingIt() {
        EditorState state = new EditorState();
        // No scene frame is opened; moveSelectedKeyframes takes the scene and state directly.
        EditorScene scene = new EditorScene("Scene 1");
        scene.keyframeTracks.add(new KeyframeTrack(TimelapseKeyframeType.INSTANCE));
        scene.keyframeTracks.get(0).keyframesByTick.put(99, new TimelapseKeyframe(99));
        // Each keyframe's value equals its tick, so the value checks below show which original now
        // sits at 100.
        scene.keyframeTracks.get(0).keyframesByTick.put(100, new TimelapseKeyframe(100));
        IntSet ticks = new IntOpenHashSet(new int[]{99, 100});
        List<SelectedKeyframes> selection = List.of(new SelectedKeyframes(TimelapseKeyframeType.INSTANCE, 0, ticks));

        // Nudged right by one on a 100-tick replay: 100 is pinned at the end, so 99 stays too.
        TimelineKeyframeEdit.moveSelectedKeyframes(scene, state, selection, 1, 100, "nudge");
        assertEquals(Set.of(99, 100), scene.keyframeTracks.get(0).keyframesByTick.keySet());
        // A value of 100 shows the keyframe at 100 is the original and was not replaced by the one
        // from 99.
        assertEquals(100, ((TimelapseKeyframe) scene.keyframeTracks.get(0).keyframesByTick.get(100)).ticks);

        // Dragged right by ten: both would clamp onto 100, so neither moves.
        TimelineDragHandler.CommitResult moved = TimelineDragHandler.applyGrabToScene(
                scene, selection, new TimelineDragHandler.GrabMovementInfo(10, -1, 0f), 100, false);
        // Pushed even though nothing moved, and the scene must still hold both originals
        // afterwards.
        scene.push(new EditorSceneHistoryEntry(moved.undo(), moved.redo(), "move"));
        assertEquals(Set.of(99, 100), scene.keyframeTracks.get(0).keyframesByTick.keySet());
        assertEquals(100, ((TimelapseKeyframe) scene.keyframeTracks.get(0).keyframesByTick.get(100)).ticks);
    }
}
