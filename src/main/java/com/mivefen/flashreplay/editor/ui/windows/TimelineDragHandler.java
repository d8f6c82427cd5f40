/*
 * Tracks a single keyframe drag on the timeline in static fields and turns it into a tick shift, a
 * scale around one end of the selection, or a duplication. A caller arms the grab with the pressed
 * keyframe's tick, track and mouse X. While the button is held, calculateGrabMovementInfo runs
 * each frame: it classifies the gesture from modifier keys and cursor travel, applies snapping,
 * and draws a tooltip. On release, commitKeyframeGrab recomputes the same movement and either
 * hands off duplication or rewrites the selection's ticks, pushing one undo/redo history entry
 * built track by track.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImGui;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntComparators;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import net.minecraft.client.resources.language.I18n;

import org.lwjgl.glfw.GLFW;

final class TimelineDragHandler
{

    private TimelineDragHandler()
    {
    }

    /**
     * True between armKeyframeGrab and a commit or reset; commitKeyframeGrab does nothing while it
     * is false.
     */
    private static boolean grabbedKeyframe = false;
    /**
     * Screen X of the cursor when the grab was armed; every delta and scale factor is measured
     * from it.
     */
    private static float grabbedKeyframeMouseX = 0.0F;
    /**
     * Latched true once a translate gesture resolves, so bringing the cursor back exactly to the
     * anchor X keeps translating with a zero delta instead of falling back to idle.
     */
    private static boolean enableKeyframeMovement = false;
    /**
     * Tick of the pressed keyframe; snapping places this tick, and the other selected ticks move
     * by the same delta.
     */
    private static int grabbedKeyframeTick = 0;
    private static int grabbedKeyframeTrack = 0;
    /**
     * When set, Alt scaling is refused and release duplicates instead of moving.
     */
    private static boolean grabbedKeyframeDuplicate = false;
    /**
     * Sentinel from the snap helpers meaning nothing was within reach; callers keep their
     * unsnapped delta when they get it.
     */
    private static final int NO_SNAP = Integer.MIN_VALUE;

    static boolean isGrabbed()
    {
        return grabbedKeyframe;
    }

    static int grabbedKeyframeTrack()
    {
        return grabbedKeyframeTrack;
    }

    /**
     * Clears the movement latch so a fresh grab stays idle until the cursor actually moves.
     */
    static void armKeyframeGrab(final float mouseX, final int tick, final int trackIndex, final boolean duplicate)
    {
        grabbedKeyframe = true;
        grabbedKeyframeMouseX = mouseX;
        grabbedKeyframeTick = tick;
        grabbedKeyframeTrack = trackIndex;
        enableKeyframeMovement = false;
        grabbedKeyframeDuplicate = duplicate;
    }

    /**
     * Only the track index is replaced; the anchor tick and mouse X stay as armed.
     */
    static void setGrabbedKeyframeTrack(final int trackIndex)
    {
        grabbedKeyframeTrack = trackIndex;
    }

    /**
     * Returns every field to its initial value, including the anchor that commitKeyframeGrab
     * leaves behind.
     */
    static void resetInteractionState()
    {
        grabbedKeyframe = false;
        grabbedKeyframeMouseX = 0.0F;
        enableKeyframeMovement = false;
        grabbedKeyframeTick = 0;
        grabbedKeyframeTrack = 0;
        grabbedKeyframeDuplicate = false;
    }

    /**
     * A scale when grabbedScalePivotTick is zero or more, mapping ticks through that pivot and the
     * factor; otherwise a flat shift by grabbedDelta, with -1 marking the flat case.
     */
    record GrabMovementInfo(int grabbedDelta, int grabbedScalePivotTick, float grabbedScaleFactor)
    {
        static GrabMovementInfo none()
        {
            return new GrabMovementInfo(0, -1, 0.0F);
        }

        /**
         * Any scale counts as movement, even with a factor of exactly 1, so commitMove runs in
         * that case as well.
         */
        boolean hasMovement()
        {
            return grabbedScalePivotTick >= 0 || grabbedDelta != 0;
        }
    }

    /**
     * Reads the live mouse, window and selection from TimelineWindow, so the result reflects the
     * current frame; it also draws the tooltip on every call, including the extra call from
     * commitKeyframeGrab.
     */
    static GrabMovementInfo calculateGrabMovementInfo(final int totalTicks)
    {
        final float mouseX = TimelineWindow.mouseX();
        final float windowX = TimelineWindow.x();
        final int keyframeSize = TimelineWindow.keyframeSize();
        final EditorScene editorScene = TimelineWindow.editorScene();
        final List<SelectedKeyframes> selection = TimelineWindow.selectedKeyframesList();
        final int playheadTick = TimelineWindow.getCursorTick();

        final Gesture gesture = classifyGesture(mouseX);
        final MovementResult result = resolveMovement(
                gesture,
                totalTicks,
                mouseX,
                windowX,
                grabbedKeyframeMouseX,
                grabbedKeyframeTick,
                grabbedKeyframeTrack,
                keyframeSize,
                grabbedKeyframeDuplicate,
                playheadTick,
                editorScene,
                selection
        );
        // Set after resolving, so the first frame with cursor travel is already a translate and
        // later frames stay one even at zero offset.
        if (gesture == Gesture.TRANSLATE)
            enableKeyframeMovement = true;
        if (result.tooltip() != null)
            ImGuiHelper.drawTooltip(result.tooltip());
        return result.info();
    }

    static void commitKeyframeGrab(final EditorScene editorScene, final EditorState editorState, final int totalTicks)
    {
        // A release with no armed grab is ignored.
        if (!grabbedKeyframe)
            return;

        final float mouseX = TimelineWindow.mouseX();
        final List<SelectedKeyframes> selection = TimelineWindow.selectedKeyframesList();
        // Recomputing here gives the same result the last frame previewed, as long as the mouse
        // and keys have not changed since.
        final GrabMovementInfo movement = calculateGrabMovementInfo(totalTicks);

        if (grabbedKeyframeDuplicate)
            commitDuplicate(editorScene, editorState, selection, movement, totalTicks);
        else if (movement.hasMovement())
            commitMove(editorScene, editorState, selection, movement, totalTicks, mouseX);

        // The anchor tick, track, mouse X and movement latch are left as they are; armKeyframeGrab
        // resets them on the next grab.
        grabbedKeyframe = false;
        grabbedKeyframeDuplicate = false;
    }

    private static void commitDuplicate(
            final EditorScene editorScene,
            final EditorState editorState,
            final List<SelectedKeyframes> selection,
            final GrabMovementInfo movement,
            final int totalTicks)
    {
        // Duplication never scales, because classifyGesture refuses Alt while duplicating, so a
        // zero delta would drop the copies onto the originals and nothing is done.
        if (movement.grabbedDelta() == 0)
            return;
        TimelineWindow.upgradeToSceneWrite();
        // Counted before duplicating, for the history label.
        final int count = countSelectedTicks(selection);
        TimelineKeyframeEdit.duplicateSelectedKeyframes(
                editorScene,
                editorState,
                selection,
                movement.grabbedDelta(),
                totalTicks,
                I18n.get("flashreplay.duplicated_n_keyframes", count)
        );
    }

    private static void commitMove(final EditorScene editorScene, final EditorState editorState, final List<SelectedKeyframes> selection, final GrabMovementInfo movement, final int totalTicks, final float mouseX)
    {
        TimelineWindow.upgradeToSceneWrite();
        // For a scale this is the direction the cursor moved from the anchor, not the sign of each
        // keyframe's change; it only chooses the processing order in applyGrabToScene.
        final boolean draggingLeft = mouseX < grabbedKeyframeMouseX;
        final CommitResult commit = applyGrabToScene(editorScene, selection, movement, totalTicks, draggingLeft);
        // The undo and redo lists from every touched track become one history entry, labelled with
        // the number of keyframes whose tick actually changed.
        editorScene.push(new EditorSceneHistoryEntry(
                commit.undo(),
                commit.redo(),
                I18n.get("flashreplay.moved_n_keyframes", commit.movedKeyframes())
        ));
        editorState.markDirty();
    }

    enum Gesture
    {
        IDLE,
        SCALE,
        TRANSLATE
    }

    /**
     * Alt is checked before cursor travel, so pressing it mid-drag switches a translate to a
     * scale; the float comparison is exact, so any pixel of travel starts translating.
     */
    private static Gesture classifyGesture(final float mouseX)
    {
        final boolean altScale = !grabbedKeyframeDuplicate && isEitherDown(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT);
        if (altScale)
            return Gesture.SCALE;
        final boolean cursorMoved = grabbedKeyframeMouseX != mouseX;
        if (!cursorMoved && !enableKeyframeMovement)
            return Gesture.IDLE;
        return Gesture.TRANSLATE;
    }

    private static boolean isEitherDown(final int keyA, final int keyB)
    {
        return ImGui.isKeyDown(keyA) || ImGui.isKeyDown(keyB);
    }

    record MovementResult(GrabMovementInfo info, String tooltip)
    {
    }

    /**
     * Takes the anchor and scene as parameters instead of reading the static fields; beyond the
     * scale and snap helpers it reads only keyboard state.
     */
    static MovementResult resolveMovement(
            final Gesture gesture,
            final int totalTicks,
            final float mouseX,
            final float windowX,
            final float anchorMouseX,
            final int anchorTick,
            final int anchorTrack,
            final int keyframeSize,
            final boolean duplicate,
            final int playheadTick,
            final EditorScene scene,
            final List<SelectedKeyframes> selection)
    {
        return switch (gesture)
        {
            case SCALE -> resolveScale(totalTicks, mouseX, windowX, anchorMouseX, anchorTick, selection);
            case TRANSLATE -> resolveTranslate(mouseX, windowX, anchorMouseX, anchorTick, anchorTrack, keyframeSize, duplicate, playheadTick, scene);
            case IDLE -> new MovementResult(GrabMovementInfo.none(), null);
        };
    }

    private static MovementResult resolveScale(
            final int totalTicks,
            final float mouseX,
            final float windowX,
            final float anchorMouseX,
            final int anchorTick,
            final List<SelectedKeyframes> selection)
    {
        // The span covers ticks from every selected track, not just the grabbed one.
        final TickSpan span = selectedTickSpan(selection, totalTicks);
        // This case also covers a selection holding a single keyframe.
        if (span.min() == span.max())
        {
            // Without a starting width, there's no clean percentage representation to scale.
            return new MovementResult(
                    GrabMovementInfo.none(),
                    I18n.get("flashreplay.scale_percentage_label", 100)
            );
        }
        // Scaling pivots on the end opposite the grabbed keyframe, and the pivot's pixel position
        // is the reference point for the factor.
        final int pivotTick = scalePivotFor(span, anchorTick, anchorMouseX, windowX);
        final float pivotMouseX = windowX + TimelineZoom.replayTickToTimelineX(pivotTick);
        // Example: pivot at x=100, anchor at x=200, cursor at x=250 gives (250-100)/(200-100)=1.5
        // and a 150% tooltip; dragging past the pivot gives a negative factor that mirrors the
        // selection.
        final float factor = scaleFactor(mouseX, anchorMouseX, pivotMouseX);
        final String tooltip = I18n.get("flashreplay.scale_percentage_label", Math.round(factor * 100.0F));
        return new MovementResult(new GrabMovementInfo(0, pivotTick, factor), tooltip);
    }

    private static MovementResult resolveTranslate(
            final float mouseX,
            final float windowX,
            final float anchorMouseX,
            final int anchorTick,
            final int anchorTrack,
            final int keyframeSize,
            final boolean duplicate,
            final int playheadTick,
            final EditorScene scene)
    {
        // Raw delta from horizontal travel since the grab, converted at the current zoom.
        int delta = TimelineZoom.timelineDeltaToReplayTickDelta(mouseX - anchorMouseX);
        final boolean shiftDown = isEitherDown(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT);
        // Shift snaps to keyframes on other tracks and turns off playhead snapping; if nothing is
        // near enough, the raw delta stands.
        if (shiftDown)
        {
            final int snapped = scanSnapDelta(scene, anchorTrack, anchorTick, mouseX, windowX, keyframeSize);
            if (snapped != NO_SNAP)
                delta = snapped;
        }
        else
        {
            final int snapped = playheadSnapDelta(playheadTick, anchorTick, delta, windowX, keyframeSize);
            if (snapped != NO_SNAP)
                delta = snapped;
        }
        final String tooltip = buildTranslateTooltip(scene, anchorTick, delta, duplicate, shiftDown);
        return new MovementResult(new GrabMovementInfo(delta, -1, 0.0F), tooltip);
    }

    static int playheadSnapDelta(final int playheadTick, final int anchorTick, final int delta, final float windowX, final int keyframeSize)
    {
        return playheadSnapDelta(playheadTick, anchorTick, delta, windowX, keyframeSize, TimelineZoom::replayTickToTimelineX);
    }

    /**
     * Overload that takes the tick-to-pixel mapping as a parameter, so the threshold test does not
     * depend on TimelineZoom.
     */
    static int playheadSnapDelta(
            final int playheadTick,
            final int anchorTick,
            final int delta,
            final float windowX,
            final int keyframeSize,
            final IntToDoubleFunction tickToPixel)
    {
        final double draggedPixel = windowX + tickToPixel.applyAsDouble(anchorTick + delta);
        final double playheadPixel = windowX + tickToPixel.applyAsDouble(playheadTick);
        // Example with windowX 10 and 2 px per tick: anchor 40 dragged by 18 sits at 126 and
        // playhead 60 sits at 130; the 4 px gap is within a keyframeSize of 8, so the delta
        // becomes 60-40=20.
        if (Math.abs(draggedPixel - playheadPixel) <= keyframeSize)
            return playheadTick - anchorTick;
        return NO_SNAP;
    }

    private record TickSpan(int min, int max)
    {
    }

    /**
     * Min starts at totalTicks and max at 0, so ticks are expected within 0..totalTicks; with no
     * ticks the span stays (totalTicks, 0).
     */
    private static TickSpan selectedTickSpan(final List<SelectedKeyframes> selection, final int totalTicks)
    {
        int min = totalTicks;
        int max = 0;
        for (final SelectedKeyframes selected : selection)
        {
            for (int tick : selected.keyframeTicks())
            {
                if (tick < min)
                    min = tick;
                if (tick > max)
                    max = tick;
            }
        }
        return new TickSpan(min, max);
    }

    private static int scalePivotFor(final TickSpan span, final int anchorTick, final float anchorMouseX, final float windowX)
    {
        // Either the stored anchor tick or the tick under the original press counts as grabbing
        // the span's start; a keyframe inside the span also pivots on the start.
        final int anchorPixelTick = TimelineZoom.timelineXToReplayTick(anchorMouseX - windowX);
        final boolean grabbingMinEnd = span.min() == anchorTick || span.min() == anchorPixelTick;
        return grabbingMinEnd ? span.max() : span.min();
    }

    private static float scaleFactor(final float mouseX, final float anchorMouseX, final float pivotMouseX)
    {
        // When the anchor X equals the pivot X, the division yields infinity or NaN and the factor
        // falls back to 1.
        final float factor = (mouseX - pivotMouseX) / (anchorMouseX - pivotMouseX);
        return Float.isFinite(factor) ? factor : 1.0F;
    }

    /**
     * Scans every non-anchor track's neighbors and returns the closest
     * neighbor delta.
     */
    private static int scanSnapDelta(
            final EditorScene scene,
            final int anchorTrack,
            final int anchorTick,
            final float mouseX,
            final float windowX,
            final int keyframeSize)
    {
        // NO_SNAP also serves as the marker for no best tick found yet.
        int bestTick = NO_SNAP;
        // Neighbours are looked up around the tick under the cursor, not around the anchor's
        // shifted tick.
        final int cursorTick = TimelineZoom.timelineXToReplayTick(mouseX - windowX);
        final int trackCount = scene.keyframeTracks.size();
        for (int i = 0; i < trackCount; ++i)
        {
            // The anchor's own track is skipped, so its keyframes never become snap targets.
            if (i == anchorTrack)
                continue;
            final KeyframeTrack track = scene.keyframeTracks.get(i);
            final Integer floor = track.keyframesByTick.floorKey(cursorTick);
            final Integer ceil = track.keyframesByTick.ceilingKey(cursorTick);
            final float floorX = floor == null ? Float.NaN : windowX + TimelineZoom.replayTickToTimelineX(floor);
            final float ceilX = ceil == null ? Float.NaN : windowX + TimelineZoom.replayTickToTimelineX(ceil);
            // A null candidate means neither neighbour qualified; weighing the two against
            // keyframeSize is left to Utils.chooseClosest.
            final Integer candidate = Utils.chooseClosest(mouseX, floorX, floor, ceilX, ceil, keyframeSize);
            if (candidate == null)
                continue;
            // Keeps the neighbor nearest the cursor tick across all other tracks. On equal
            // distance the earlier track wins.
            if (bestTick == NO_SNAP || Math.abs(candidate - cursorTick) < Math.abs(bestTick - cursorTick))
                bestTick = candidate;
        }
        // Turns the target tick into a delta that puts the anchor keyframe on it, for example
        // target 120 with anchor 100 gives +20.
        return bestTick == NO_SNAP ? NO_SNAP : bestTick - anchorTick;
    }

    private static String buildTranslateTooltip(
            final EditorScene scene,
            final int anchorTick,
            final int delta,
            final boolean duplicate,
            final boolean shiftDown)
    {
        // Example: anchor 100 with delta -5 shows tick 95 and offset "-5"; a zero delta shows
        // "+0".
        final StringBuilder tooltip = new StringBuilder(I18n.get("flashreplay.tick_label", anchorTick + delta));
        final String offsetText = delta >= 0 ? "+" + delta : Integer.toString(delta);
        tooltip.append(I18n.get("flashreplay.tick_offset", offsetText));
        if (duplicate)
            tooltip.append('\n').append(I18n.get("flashreplay.duplicating_keyframes"));
        // The snap hint appears only when there is another track to snap to.
        if (!shiftDown && scene.keyframeTracks.size() > 1)
            tooltip.append('\n').append(I18n.get("flashreplay.hold_shift_to_snap"));
        return tooltip.toString();
    }

    record CommitResult(List<EditorSceneHistoryAction> undo, List<EditorSceneHistoryAction> redo, int movedKeyframes)
    {
    }

    /**
     * Writes no keyframes into the tracks itself; it rewrites each SelectedKeyframes tick set to
     * the post-move ticks and returns the changes as history actions.
     */
    static CommitResult applyGrabToScene(
            final EditorScene scene,
            final List<SelectedKeyframes> selection,
            final GrabMovementInfo movement,
            final int totalTicks,
            final boolean draggingLeft)
    {
        final List<EditorSceneHistoryAction> undo = new ArrayList<>();
        final List<EditorSceneHistoryAction> redo = new ArrayList<>();
        int moved = 0;
        for (final SelectedKeyframes selected : selection)
        {
            final int trackIndex = selected.trackIndex();
            final KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
            // A copy is sorted because the selection's own tick set is cleared and refilled below.
            final IntList orderedTicks = new IntArrayList(selected.keyframeTicks());
            // Ascending order when dragging left, descending otherwise. When two keyframes land on
            // the same tick (by clamping or scaling), the later one stays where it is, so this
            // order decides which one moves.
            orderedTicks.sort(draggingLeft ? IntComparators.NATURAL_COMPARATOR : IntComparators.OPPOSITE_COMPARATOR);
            // Refilled in processing order, so each keyframe can see where earlier ones landed.
            selected.keyframeTicks().clear();

            final Int2ObjectMap<Keyframe> removedAt = new Int2ObjectOpenHashMap<>();
            final Int2ObjectMap<Keyframe> addedAt = new Int2ObjectOpenHashMap<>();

            for (int i = 0; i < orderedTicks.size(); ++i)
            {
                final int oldTick = orderedTicks.getInt(i);
                final Keyframe keyframe = track.keyframesByTick.get(oldTick);
                // A tick with no keyframe is dropped from the selection, because it is never added
                // back.
                if (keyframe == null)
                    continue;
                // Example with totalTicks 100, ticks 95 and 100, delta +10, dragging right: 100
                // clamps to 100 and stays put, then 95 also clamps to 100, finds that tick taken
                // and stays at 95.
                int newTick = destinationTick(oldTick, movement, totalTicks);
                // A tick already rebuilt into the selection holds a moved or unmoved keyframe.
                if (selected.keyframeTicks().contains(newTick))
                    newTick = oldTick;
                if (oldTick != newTick)
                {
                    final Keyframe copy = keyframe.copy();
                    // The same copy backs both the removal and the addition, so the undo and redo
                    // actions refer to one object.
                    removedAt.put(oldTick, copy);
                    addedAt.put(newTick, copy);
                    ++moved;
                }
                // Unmoved ticks are added back too, so the selection keeps every keyframe that
                // still exists.
                selected.keyframeTicks().add(newTick);
            }

            // Each track's actions are appended to the shared lists in selection order.
            buildTrackHistory(track, trackIndex, removedAt, addedAt, undo, redo);
        }
        return new CommitResult(undo, redo, moved);
    }

    /**
     * Computes a grabbed keyframe's destination tick, applying either
     * scale-around-pivot math or a flat delta, then clamping to the replay
     * bounds.
     */
    private static int destinationTick(final int oldTick, final GrabMovementInfo movement, final int totalTicks)
    {
        final int newTick;
        if (movement.grabbedScalePivotTick() >= 0)
        {
            final int fromPivot = oldTick - movement.grabbedScalePivotTick();
            newTick = movement.grabbedScalePivotTick() + Math.round(fromPivot * movement.grabbedScaleFactor());
        }
        else
        {
            newTick = oldTick + movement.grabbedDelta();
        }
        // Scale example: pivot 10, factor 1.5, old tick 30 gives 10 + round(20 × 1.5) = 40, then
        // the result is clamped to 0..totalTicks.
        return Math.max(0, Math.min(totalTicks, newTick));
    }

    /**
     * Builds the undo and redo entries for one track's move,
     * skipping no-op pairs (a vacated tick that's about to be filled by a
     * destination write).
     */
    private static void buildTrackHistory(
            final KeyframeTrack track,
            final int trackIndex,
            final Int2ObjectMap<Keyframe> removedAt,
            final Int2ObjectMap<Keyframe> addedAt,
            final List<EditorSceneHistoryAction> undo,
            final List<EditorSceneHistoryAction> redo)
    {
        // Example: ticks 10 and 20 shifted by +10 remove {10, 20} and add {20, 30}; redo removes
        // only 10, because 20 is refilled, then sets 20 and 30.
        for (final int vacatedTick : removedAt.keySet())
            if (!addedAt.containsKey(vacatedTick))
                redo.add(new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, vacatedTick));

        for (final Int2ObjectMap.Entry<Keyframe> entry : addedAt.int2ObjectEntrySet())
        {
            final int destTick = entry.getIntKey();
            redo.add(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, destTick, entry.getValue()));
            // Ticks vacated by this same move are restored by the last loop, so no undo action is
            // added for them here.
            if (removedAt.containsKey(destTick))
                continue;
            // Reading the track before the move is applied captures any unselected keyframe the
            // move overwrites, so undo can put it back; in the example, tick 30 is handled this
            // way.
            final Keyframe overwritten = track.keyframesByTick.get(destTick);
            if (overwritten != null)
                undo.add(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, destTick, overwritten.copy()));
            else
                undo.add(new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, destTick));
        }

        // Puts each moved keyframe back at its old tick; in the example this sets 10 and 20.
        for (final Int2ObjectMap.Entry<Keyframe> entry : removedAt.int2ObjectEntrySet())
            undo.add(new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, entry.getIntKey(), entry.getValue()));
    }

    /**
     * Totals the selected ticks across all tracks, for the duplicate label.
     */
    private static int countSelectedTicks(final List<SelectedKeyframes> selection)
    {
        int count = 0;
        for (final SelectedKeyframes selected : selection)
            count += selected.keyframeTicks().size();
        return count;
    }
}
