/*
 * Builds the actor panel's track tables: one table with motion, action and equipment rows, and a
 * second table holding the mob animation bake row. Each row shows a label, the track index or a
 * not-created status, and action buttons. Ensure buttons look the live actor up again by id inside
 * ActorSceneAccess.mutate before creating a track. Keyframe and bake writes go through
 * ActorCommandHistory at the tick from ActorPanelState. The chosen animation state id is static
 * and shared across actors, and each frame it is corrected to a state the current entity type
 * offers. Static flags record whether certain controls were drawn.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.actor.ActorTrackGroup;
import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.animation.ActorAnimationBakeResult;
import com.mivefen.flashreplay.actor.animation.MobAnimationBakeRequest;
import com.mivefen.flashreplay.actor.animation.MobAnimationState;
import com.mivefen.flashreplay.actor.animation.MobAnimationStateRegistry;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.editor.ui.windows.ActorPanelWindow;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

public final class ActorTracksSection {

    /**
     * Set each time the equipment row finishes drawing; only its reset method clears it.
     */
    private static boolean runtimeSmokeRenderedEquipmentAuthoringControls = false;

    /**
     * Unlike the equipment and animation flags, this flag and the reparent flag are set only
     * through their public mark methods, never by a renderer in this class.
     */
    private static boolean runtimeSmokeRenderedPoseFlipControls = false;
    private static boolean runtimeSmokeRenderedReparentControls = false;

    private static boolean runtimeSmokeRenderedAnimationBakeControls = false;

    /**
     * Persists across frames and actors. If the current entity type offers no state with this id,
     * normalizeSelectedAnimationState swaps in that type's first state; for example, a type
     * without a walk state switches to whatever it lists first.
     */
    private static String selectedAnimationStateId = "walk";

    private static final String ICON_POSE_LOOK_AT             = "\uE04B";
    private static final String ICON_POSE_CAPTURE             = "\uE412";
    private static final String ICON_POSE_CAPTURE_CONTINUOUS  = "\uE061";
    private static final String ICON_POSE_DECIMATION          = "\uE429";

    private ActorTracksSection() {}

    // SizingStretchProp | BordersInnerH | RowBg | NoSavedSettings
    private static int tableFlags() {
        return 24784;
    }

    /**
     * Three columns, matching the column count of 3 that both tables pass to beginTable. Status
     * and Actions use fixed pixel widths, and Track stretches to fill the rest.
     */
    private static void setupTrackColumns() {
        ImGui.tableSetupColumn("Track", ImGuiTableColumnFlags.WidthStretch);
        ImGui.tableSetupColumn("Status", ImGuiTableColumnFlags.WidthFixed, 92f);
        ImGui.tableSetupColumn("Actions", ImGuiTableColumnFlags.WidthFixed, 210f);
    }

    public static void renderEquipmentAuthoring(EditorState editorState, Actor actor) {
        // Nothing is drawn for a null actor or for an actor without a track group.
        if (actor == null || actor.tracks == null) return;
        int tick = ActorPanelState.currentTick();
        ImGui.textUnformatted(I18n.get("flashreplay.actor.tracks.current_tick", tick));
        // endTable runs only when beginTable returned true, which keeps the two calls paired.
        if (ImGui.beginTable("##ActorTracksTable", 3, tableFlags())) {
            setupTrackColumns();
            ActorTrackGroup t = actor.tracks;
            // Motion and action share trackRow and differ only in the index shown and the ensure
            // method reference passed in.
            trackRow(editorState, actor, I18n.get("flashreplay.actor.tracks.motion"), t.motionTrackIndex, ActorTrackGroup::ensureMotionTrack);
            trackRow(editorState, actor, I18n.get("flashreplay.actor.tracks.action"), t.actionTrackIndex, ActorTrackGroup::ensureActionTrack);
            renderEquipmentTrack(editorState, actor, tick);
            ImGui.endTable();
        }
    }

    @FunctionalInterface
    private interface EnsureFn {
        void ensure(ActorTrackGroup group, EditorScene scene);
    }

    private static void trackRow(EditorState editorState, Actor actor,
                                 String label, int trackIndex, EnsureFn ensureOp) {
        String id = "track_" + label;
        // Each row's ID scope keeps its ensure button, which has the same label in every row, from
        // colliding with the others.
        ImGui.pushID(id);
        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        ImGui.textUnformatted(label);
        ImGui.tableNextColumn();
        ImGui.textUnformatted(trackStatus(trackIndex));
        ImGui.tableNextColumn();
        // The ensure button is offered only while the index is negative, that is, while the track
        // is not yet created.
        if (trackIndex < 0) {
            if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.tracks.ensure"))) {
                // Only the id is captured. The lambda re-finds the actor in the scene being
                // mutated and does nothing if it is gone, instead of using the actor object drawn
                // this frame.
                UUID aid = actor.actorId;
                ActorSceneAccess.mutate(editorState, scene -> {
                    Actor live = ActorSceneAccess.find(scene.actors(), aid);
                    if (live != null) ensureOp.ensure(live.tracks, scene);
                });
            }
        }
        ImGui.popID();
    }

    private static void renderEquipmentTrack(EditorState editorState, Actor actor, int tick) {
        ImGui.pushID("track_equipment");
        ActorTrackGroup t = actor.tracks;
        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        ImGui.textUnformatted(I18n.get("flashreplay.actor.tracks.equipment"));
        ImGui.tableNextColumn();
        ImGui.textUnformatted(trackStatus(t.equipmentTrackIndex));
        ImGui.tableNextColumn();
        // The add-keyframe button is always drawn, and it shares a line with the ensure button
        // only when that button is present.
        boolean ensureShown = t.equipmentTrackIndex < 0;
        if (ensureShown && ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.tracks.ensure"))) {
            ensureEquipment(editorState, actor);
        }
        String btnLabel = I18n.get("flashreplay.actor.tracks.equipment.add_keyframe", tick);
        if (ensureShown) ReplayUIButtons.sameLineIfFits(btnLabel);
        if (ReplayUIButtons.primaryButton(btnLabel)) {
            // The factory receives an actor and builds the keyframe from identity.copy(),
            // installing an empty identity on that actor first if it has none.
            ActorCommandHistory.setActorEquipmentKeyframe(editorState, actor.actorId, tick,
                    a -> new ActorEquipmentKeyframe(identityForWrite(a).copy()),
                    "Add equipment keyframe");
            // The overlay repeats the tick the keyframe was written at.
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.tracks.equipment.added", tick));
        }
        ImGuiHelper.helpMarker(I18n.get("flashreplay.actor.tracks.equipment.help"));
        // Set only after the whole row is emitted, so a table whose beginTable returned false
        // leaves the flag unchanged.
        runtimeSmokeRenderedEquipmentAuthoringControls = true;
        ImGui.popID();
    }

    public static void resetRuntimeSmokeRenderedEquipmentAuthoringControls() {
        runtimeSmokeRenderedEquipmentAuthoringControls = false;
    }

    public static boolean hasRuntimeSmokeRenderedEquipmentAuthoringControls() {
        return runtimeSmokeRenderedEquipmentAuthoringControls;
    }

    public static void requestRuntimeSmokePoseEditorOpen() {
        ActorPanelWindow.requestRuntimeSmokePoseEditorTab();
    }

    public static void resetRuntimeSmokeRenderedPoseFlipControls() {
        runtimeSmokeRenderedPoseFlipControls = false;
    }

    public static boolean hasRuntimeSmokeRenderedPoseFlipControls() {
        return runtimeSmokeRenderedPoseFlipControls;
    }

    public static void markRuntimeSmokeRenderedPoseFlipControls() {
        runtimeSmokeRenderedPoseFlipControls = true;
    }

    public static void resetRuntimeSmokeRenderedReparentControls() {
        runtimeSmokeRenderedReparentControls = false;
    }

    public static boolean hasRuntimeSmokeRenderedReparentControls() {
        return runtimeSmokeRenderedReparentControls;
    }

    public static void markRuntimeSmokeRenderedReparentControls() {
        runtimeSmokeRenderedReparentControls = true;
    }

    public static void resetRuntimeSmokeRenderedAnimationBakeControls() {
        runtimeSmokeRenderedAnimationBakeControls = false;
    }

    public static boolean hasRuntimeSmokeRenderedAnimationBakeControls() {
        return runtimeSmokeRenderedAnimationBakeControls;
    }

    private static void renderPoseTrack(EditorState editorState, Actor actor) {
        ImGui.pushID("track_pose");
        ActorTrackGroup t = actor.tracks;
        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        ImGui.textUnformatted(I18n.get("flashreplay.actor.tracks.pose"));
        ImGui.tableNextColumn();
        ImGui.textUnformatted(trackStatus(t.poseTrackIndex));
        ImGui.tableNextColumn();
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.tracks.ensure"))) {
            ensurePose(editorState, actor);
        }
        ImGui.popID();
    }

    public static void renderAnimationBake(EditorState editorState, Actor actor) {
        if (actor == null || actor.tracks == null) return;
        int tick = ActorPanelState.currentTick();
        // The table holds only the animation row but reuses the shared column setup, so its layout
        // matches the other tracks table.
        if (ImGui.beginTable("##ActorAnimationTrackTable", 3, tableFlags())) {
            setupTrackColumns();
            renderAnimationTrack(editorState, actor, tick);
            ImGui.endTable();
        }
    }

    private static void renderAnimationTrack(EditorState editorState, Actor actor, int tick) {
        ImGui.pushID("track_animation");
        ActorTrackGroup t = actor.tracks;
        // Registry lookups use the trimmed type id, and a null type becomes the empty string.
        String entityTypeId = animationEntityTypeId(actor);
        List<MobAnimationState> states = MobAnimationStateRegistry.defaults().statesFor(entityTypeId);
        // This must run before the names loop so the stored id matches an entry whenever any
        // states exist.
        normalizeSelectedAnimationState(states);
        boolean canBake = !states.isEmpty();

        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        ImGui.textUnformatted(I18n.get("flashreplay.actor.tracks.animation"));
        ImGui.tableNextColumn();
        ImGui.textUnformatted(trackStatus(t.animationTrackIndex()));
        ImGui.tableNextColumn();
        if (!states.isEmpty()) {
            String[] stateNames = new String[states.size()];
            // Falls back to index 0 if no id matches, though normalization has already made the
            // stored id present.
            int currentIndex = 0;
            for (int i = 0; i < states.size(); i++) {
                stateNames[i] = states.get(i).displayName();
                if (states.get(i).id().equals(selectedAnimationStateId)) currentIndex = i;
            }
            int picked = ReplayUICombo.render("##ActorMobAnimationState", stateNames, currentIndex);
            // picked indexes the same states list as stateNames, so its id can be read directly;
            // the stored id changes only when the pick differs.
            if (picked != currentIndex) selectedAnimationStateId = states.get(picked).id();
        } else {
            ImGui.textDisabled(I18n.get("flashreplay.actor.tracks.animation.no_states"));
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.tracks.animation.bake"));
        // Both beginDisabled and endDisabled depend on canBake, which does not change between
        // them, so the two calls stay paired.
        if (!canBake) ImGui.beginDisabled();
        // canBake is checked again so that a click can never bake with no states. The request
        // carries the entity type, the chosen state and the current tick.
        if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.actor.tracks.animation.bake")) && canBake) {
            ActorAnimationBakeResult result = ActorCommandHistory.bakeActorAnimation(
                    editorState,
                    actor.actorId,
                    new MobAnimationBakeRequest(entityTypeId, selectedAnimationStateId, tick, 1),
                    "Bake actor animation");
            // On success the overlay reports the counts of pose keyframes and motion keyframes
            // written; otherwise it shows a generic unavailable message.
            if (result.applied()) {
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.tracks.animation.baked",
                        result.poseKeyframesWritten(),
                        result.motionKeyframesWritten()));
            } else {
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.tracks.animation.unavailable"));
            }
        }
        if (!canBake) {
            ImGui.endDisabled();
            // AllowWhenDisabled is needed because a disabled item otherwise reports no hover. The
            // last item here is the bake button, so the tooltip explains why it is greyed out.
            if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) ImGui.setTooltip(I18n.get("flashreplay.actor.tracks.animation.no_states"));
        }
        runtimeSmokeRenderedAnimationBakeControls = true;
        ImGui.popID();
    }

    private static void normalizeSelectedAnimationState(List<MobAnimationState> states) {
        // With no states the stored id is left alone, so an earlier choice survives visiting an
        // actor type that offers none.
        if (states.isEmpty()) return;
        for (MobAnimationState state : states) {
            if (state.id().equals(selectedAnimationStateId)) return;
        }
        selectedAnimationStateId = states.get(0).id();
    }

    private static String animationEntityTypeId(Actor actor) {
        String id = actor.entityTypeId;
        return id == null ? "" : id.trim();
    }

    private static void addPoseKeyframe(EditorState editorState, Actor actor, int tick) {
        Map<String, BodyPartPose> parts = ActorPoseEditor.snapshot();
        Map<String, String> parents = ActorPoseEditor.snapshotParents();
        ActorCommandHistory.setActorPoseKeyframe(editorState, actor.actorId, tick, parts, parents, "Add pose keyframe");
    }

    private static String trackStatus(int index) {
        // A negative index means not created; for example, 2 shows the created label formatted
        // with 2, and -1 shows the not-created label.
        return index >= 0 ? I18n.get("flashreplay.actor.tracks.created", index)
                : I18n.get("flashreplay.actor.tracks.not_created");
    }

    private static void ensureEquipment(EditorState editorState, Actor actor) {
        UUID aid = actor.actorId;
        // Like trackRow, the lambda re-finds the actor by id in the mutated scene and skips a
        // missing actor. ensurePose below works the same way for the pose track.
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), aid);
            if (live != null) live.tracks.ensureEquipmentTrack(scene);
        });
    }

    private static void ensurePose(EditorState editorState, Actor actor) {
        UUID aid = actor.actorId;
        ActorSceneAccess.mutate(editorState, scene -> {
            Actor live = ActorSceneAccess.find(scene.actors(), aid);
            if (live != null) live.tracks.ensurePoseTrack(scene);
        });
    }

    private static ActorIdentity identityForWrite(Actor actor) {
        // Writes a new empty identity into the given actor when it has none, so that actor and any
        // later reads share the same object.
        if (actor.identity == null) actor.identity = new ActorIdentity();
        return actor.identity;
    }

    private static String iconLabel(String glyph, String label) {
        return ReplayUIStatusBadge.compose(
                ImGuiHelper.iconOrEmpty(glyph),
                label);
    }
}
