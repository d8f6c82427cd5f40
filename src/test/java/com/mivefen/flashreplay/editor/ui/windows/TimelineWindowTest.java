package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.keyframe.impl.TimelapseKeyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimelineWindowTest {
    @AfterEach
    void endFrame() {
        TimelineWindow.endSceneFrame();
        TimelineWindow.resetInteractionState();
    }

    /** One frame of the transport: begin, the button's press report, then the per-frame bookkeeping. */
    private static boolean frame(String id, boolean pressed, boolean mouseDown) {
        TimelineWindow.beginTransportClickFrame();
        boolean clicked = TimelineWindow.consumeTransportClickPress(id, pressed, mouseDown);
        TimelineWindow.recordTransportMouseDown(mouseDown);
        TimelineWindow.releaseTransportClickIfNoMouseDown(mouseDown);
        return clicked;
    }

    @Test
    void transportButtonFiresOncePerPhysicalPress() {
        assertTrue(TimelineWindow.transportMouseDownStarted(true));
        assertTrue(frame("##TransportPause", true, true));
        assertFalse(TimelineWindow.transportMouseDownStarted(true));
        // Held: neither the same button nor a neighbour fires again.
        assertFalse(frame("##TransportPause", true, true));
        assertFalse(frame("##TransportSlowDown", true, true));
        assertTrue(TimelineWindow.transportPressActive());
        // Release, then a new press on another button fires.
        assertFalse(frame("##TransportPause", false, false));
        assertTrue(frame("##TransportSlowDown", true, true));
    }

    @Test
    void stateLockingWorkDuringATimelineFrameDoesNotDeadlock() {
        EditorState state = new EditorState();
        assertTrue(TimelineWindow.beginSceneFrame(state));
        TimelineWindow.upgradeToSceneWrite();
        // setExportTicks takes the state's own write lock, as trimming the active shot does.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> TimelineWindow.withoutSceneStamp(() -> {
            state.setExportTicks(10, 40, 100);
            return null;
        }));
        assertEquals(10, TimelineWindow.editorScene().exportStartTicks);
        TimelineWindow.endSceneFrame();
        // No stamp is left behind once the frame ends.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> state.release(state.acquireWrite()));
    }

    @Test
    void marqueeSelectsKeyframesUnderItAndInOutKeysSetTheExportRange() {
        EditorState state = new EditorState();
        assertTrue(TimelineWindow.beginSceneFrame(state));
        // 1000 ticks over 1000 px right of a 100 px track list: one pixel per tick.
        TimelineWindow.setTotalReplayTicks(1000);
        TimelineWindow.setLayoutMetrics(10, 20, 20, 58, 100, 10);
        TimelineWindow.setTimelineWidth(1000);
        TreeMap<Integer, TimelapseKeyframe> keyframes = new TreeMap<>();
        keyframes.put(100, new TimelapseKeyframe(0));
        keyframes.put(150, new TimelapseKeyframe(0));
        keyframes.put(200, new TimelapseKeyframe(0));
        // A marquee from x 205 to 260, widened by the keyframe size on both sides.
        int minTick = TimelineZoom.timelineXToReplayTick(205 - 10);
        int maxTick = TimelineZoom.timelineXToReplayTick(260 + 10);
        IntSet hit = TimelineInputLogic.collectKeyframesInBand(keyframes, minTick, maxTick);
        assertEquals(IntSet.of(100, 150), hit);

        EditorScene scene = TimelineWindow.editorScene();
        int[] in = TimelineInputLogic.exportBoundsFromInOut(true, false, 250);
        scene.setExportTicks(in[0], in[1], 1000);
        int[] out = TimelineInputLogic.exportBoundsFromInOut(false, true, 120);
        scene.setExportTicks(out[0], out[1], 1000);
        // An out point before the in point swaps the two.
        assertArrayEquals(new int[]{120, 250}, new int[]{scene.exportStartTicks, scene.exportEndTicks});
        // Dragging the band past the end keeps its length.
        assertArrayEquals(new int[]{870, 1000}, TimelineInputLogic.movedExportBand(120, 250, 900, 1000));
    }

    @Test
    void preferenceOpensTheDetailTimeline(@TempDir Path game) throws Exception {
        FMLPaths.loadAbsolutePaths(game);
        FlashReplayConfigV1.SubcategoryEditorUI editorUI = FlashReplay.getConfig().editorUI;
        editorUI.detailTimelineDefaultOpen = true;
        // As in a fresh game: the detail timeline has not been read yet.
        Field open = TimelineWindow.class.getDeclaredField("detailTimelineOpen");
        open.setAccessible(true);
        open.set(null, null);
        try {
            assertTrue(TimelineWindow.detailTimelineOpen());
            assertFalse(TimelineWindow.toggleDetailTimeline());
        } finally {
            editorUI.detailTimelineDefaultOpen = false;
        }
    }

    @Test
    void looseTrackMovesUpPastATrackShowingCurveLanes() {
        // Track 0 shows one curve lane under its row, so the row just above track 1 is that lane.
        List<TimelineRow> rows = List.of(
                new TimelineRow.TrackRow(0, null, 0, 20),
                new TimelineRow.CurveLaneRow(0, null, "x", "x", 0, 20, 20),
                new TimelineRow.TrackRow(1, null, 40, 20));
        TimelineRowModel.LooseReorderMove move = TimelineRowModel.looseTrackReorderTarget(new EditorScene("Scene 1"), rows, 1, true);
        assertEquals(new TimelineRowModel.LooseReorderMove(0, null), move);
    }
}
