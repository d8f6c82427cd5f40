/*
 * Shows a Place button that opens an ImGui popup for adding actors based on the selected ones,
 * with controls for pattern, count, spacing or radius, grid columns, skin and cape pools,
 * shuffling and surface snapping. Each frame, the popup builds an ActorPlacementConfig from static
 * widget state and reads a scene snapshot under the editor's read lock. It then gets per-candidate
 * rows from ActorPlacementPreviewPlanner, publishes a ghost for each row and lists the rows in a
 * table. Place passes the config, the parsed pools and the indices of every non-READY row to
 * ActorCommandHistory.placeActors, then selects the created actors. All widget values are static,
 * so they persist between openings and are shared by every caller; separate runtime-smoke flags
 * record which parts rendered.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.placement.ActorPlacementConfig;
import com.mivefen.flashreplay.actor.placement.ActorPlacementEngine;
import com.mivefen.flashreplay.actor.placement.ActorPlacementPreviewPlanner;
import com.mivefen.flashreplay.actor.placement.PlacementGhostPublisher;
import com.mivefen.flashreplay.actor.placement.VariantSkinPool;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImInt;
import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3d;

/** Pattern placement popup for adding selected actors. */
public final class ActorPlacementSection {

    /**
     * Cached enum values; patternChoice holds an index into this array, and clampedPattern maps
     * any out-of-range index back to 0.
     */
    private static final ActorPlacementConfig.Pattern[] PATTERNS = ActorPlacementConfig.Pattern.values();

    /**
     * The popup id that openPopup and beginPopup must share; the leading "##" gives ImGui an id
     * with no visible label.
     */
    private static final String POPUP = "##fr_actor_placement";

    /**
     * Widget state kept in static one-element holders so the ImGui-style input helpers can write
     * edits back into them between frames.
     */
    private static final ImInt patternChoice = new ImInt(0);
    private static final int[] count = { 5 };
    private static final float[] spacing = { 2.0F };
    private static final int[] columns = { 3 };
    private static final float[] radius = { 5.0F };
    /**
     * Upper clamp bounds applied after every edit: typing 300 for count becomes 256, and 0 becomes
     * 1; columns is bounded the same way to 1..64.
     */
    private static final int MAX_PLACEMENT_COUNT = 256;
    private static final int MAX_PLACEMENT_COLUMNS = 64;
    /**
     * Raw pool text as typed; it is parsed by VariantSkinPool.parse only when Place is clicked.
     */
    private static final ImString skinPool = ImGuiHelper.createResizableImString("");
    private static final ImString capePool = ImGuiHelper.createResizableImString("");
    private static final ImBoolean randomizeSkins = new ImBoolean(false);
    private static final ImBoolean snapToSurface = new ImBoolean(false);
    /**
     * previewRows reads only rejectOccupied from these options, which is true here.
     */
    private static final ActorPlacementPreviewPlanner.Options PREVIEW_OPTIONS =
            new ActorPlacementPreviewPlanner.Options(false, true);
    /**
     * Squared distance, so a candidate within 0.5 blocks of another actor counts as occupied; an
     * offset of (0.3, 0, 0.4) gives 0.09 + 0.16 = 0.25, which is inclusive and therefore occupied.
     */
    private static final double OCCUPIED_DISTANCE_SQUARED = 0.25D;

    /**
     * Each flag is set when its part renders and stays true until
     * resetRuntimeSmokeRenderedPlacementControls; runtimeSmokeOpenPlacementPopup is instead a
     * one-shot request.
     */
    private static boolean runtimeSmokeRenderedPlacementControls;
    private static boolean runtimeSmokeOpenPlacementPopup;
    private static boolean runtimeSmokeRenderedPlacementPreview;
    private static boolean runtimeSmokeRenderedBlockedPlacementPreview;
    private static boolean runtimeSmokeDisabledPlacementCommit;

    private ActorPlacementSection() {}

    /** Renders the Place button and, when open, the placement popup. */
    public static void renderPlaceButton(EditorState editorState, List<UUID> selected, boolean enabled) {
        // Set even when the controls are disabled, because the button is still drawn.
        runtimeSmokeRenderedPlacementControls = true;
        if (!enabled) {
            ImGui.beginDisabled();
        }
        // The enabled check keeps the popup from opening even if the button reports a click while
        // disabled.
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.placement.button")) && enabled) {
            ImGui.openPopup(POPUP);
        }
        // A pending smoke request is consumed only on an enabled render; while disabled, it stays
        // pending for a later enabled frame.
        if (runtimeSmokeOpenPlacementPopup && enabled) {
            runtimeSmokeOpenPlacementPopup = false;
            ImGui.openPopup(POPUP);
        }
        // Uses the same condition as beginDisabled above, so the begin/end pair always balances.
        if (!enabled) {
            ImGui.endDisabled();
        }
        // Called every frame, whether or not the button is enabled; beginPopup inside returns
        // false unless the popup is open, and an already open popup keeps rendering.
        renderPopup(editorState, selected);
    }

    /** Deterministic seed: a 31-multiplier fold of the selected actor ids' hash codes. */
    private static long placementSeed(List<UUID> selected) {
        // The fold depends on both the ids and their order, so the same selection in the same
        // order always gives the same shuffle; overflow wraps silently. An empty selection returns
        // the start value unchanged, and a single id with hash h gives start * 31 + h.
        long seed = 1125899906842597L;
        for (UUID id : selected) {
            seed = seed * 31L + id.hashCode();
        }
        return seed;
    }

    private static void renderPopup(EditorState editorState, List<UUID> selected) {
        // endPopup at the bottom is reached only when beginPopup returned true, which ImGui
        // requires.
        if (!ImGui.beginPopup(POPUP)) {
            return;
        }

        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.placement.title"));

        // The pattern is read before the combo renders, so a new pick changes the fields and
        // config only from the next frame on.
        ActorPlacementConfig.Pattern pattern = PATTERNS[clampedPattern()];
        ImGui.textUnformatted(I18n.get("flashreplay.actor.placement.pattern"));
        String[] patternOptions = new String[PATTERNS.length];
        for (int i = 0; i < PATTERNS.length; i++) {
            patternOptions[i] = patternLabel(PATTERNS[i]);
        }
        int pickedPattern = ReplayUICombo.render("##ActorPlacementPattern", patternOptions, patternChoice.get());
        if (pickedPattern != patternChoice.get()) {
            patternChoice.set(pickedPattern);
        }
        ImGui.setNextItemWidth(ReplayUI.scaleUi(130));
        ImGuiHelper.inputInt(I18n.get("flashreplay.actor.placement.count"), count);
        // Clamped right after input so every later step in this frame sees 1..256.
        count[0] = Math.max(1, Math.min(count[0], MAX_PLACEMENT_COUNT));

        // CIRCLE shows radius, and other patterns show spacing, with GRID also showing columns.
        // Hidden values keep their last settings and still go into the config.
        if (pattern == ActorPlacementConfig.Pattern.CIRCLE) {
            ImGui.setNextItemWidth(ReplayUI.scaleUi(130));
            ImGuiHelper.scrubFloat(I18n.get("flashreplay.actor.placement.radius"), radius, 0.1F, 0.5F, 256.0F, "%.1f");
        } else {
            ImGui.setNextItemWidth(ReplayUI.scaleUi(130));
            ImGuiHelper.scrubFloat(I18n.get("flashreplay.actor.placement.spacing"), spacing, 0.1F, 0.5F, 64.0F, "%.1f");
            if (pattern == ActorPlacementConfig.Pattern.GRID) {
                ImGui.setNextItemWidth(ReplayUI.scaleUi(130));
                ImGuiHelper.inputInt(I18n.get("flashreplay.actor.placement.columns"), columns);
                columns[0] = Math.max(1, Math.min(columns[0], MAX_PLACEMENT_COLUMNS));
            }
        }

        // Skin/cape pools and the seeded-shuffle toggle.
        ImGui.setNextItemWidth(ReplayUI.scaleUi(200));
        ReplayUIInput.render("##ActorPlacementSkins", I18n.get("flashreplay.actor.placement.skins"), skinPool);
        if (ImGui.isItemHovered()) {
            ImGui.setTooltip(I18n.get("flashreplay.actor.placement.skins.tooltip"));
        }
        ImGui.setNextItemWidth(ReplayUI.scaleUi(200));
        ReplayUIInput.render("##ActorPlacementCapes", I18n.get("flashreplay.actor.placement.capes"), capePool);
        if (ImGui.isItemHovered()) {
            ImGui.setTooltip(I18n.get("flashreplay.actor.placement.skins.tooltip"));
        }
        // render receives the current value, and the field is flipped only when render returns
        // true.
        if (ReplayUICheckbox.render(
                "##ActorPlacementRandomize", I18n.get("flashreplay.actor.placement.randomize"), randomizeSkins.get())) {
            randomizeSkins.set(!randomizeSkins.get());
        }
        if (ReplayUICheckbox.render(
                "##ActorPlacementSnapToSurface",
                I18n.get("flashreplay.actor.placement.snap_to_surface"),
                snapToSurface.get())) {
            snapToSurface.set(!snapToSurface.get());
        }

        // Rebuilt every frame from static state; spacing, columns and radius are always passed,
        // whatever the pattern.
        ActorPlacementConfig config = new ActorPlacementConfig(pattern, count[0], spacing[0], columns[0], radius[0]);
        // Recomputed every frame, which also republishes the ghosts each frame.
        List<ActorPlacementPreviewPlanner.Row> previewRows = previewRows(editorState, selected, config);
        renderPlacementPreview(previewRows);
        if (hasBlockedPreviewRows(previewRows)) {
            runtimeSmokeRenderedBlockedPlacementPreview = true;
        }
        Set<Integer> blockedCrowdIndices = blockedCrowdIndices(previewRows);
        // Counts rows by subtraction, for example 5 rows with 2 blocked leave 3 ready, so Place
        // stays enabled.
        int readyRows = previewRows.size() - blockedCrowdIndices.size();
        // Place stays disabled when nothing is selected, the count is invalid, or every
        // generated candidate is blocked.
        boolean canPlace = !selected.isEmpty() && count[0] > 0 && readyRows > 0;
        if (!canPlace) {
            runtimeSmokeDisabledPlacementCommit = true;
        }
        if (!canPlace) {
            ImGui.beginDisabled();
        }
        // canPlace is checked again so a click reported while disabled places nothing.
        if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.actor.placement.place")) && canPlace) {
            List<String> skins = VariantSkinPool.parse(ImGuiHelper.getString(skinPool));
            List<String> capes = VariantSkinPool.parse(ImGuiHelper.getString(capePool));
            if (randomizeSkins.get()) {
                long seed = placementSeed(selected);
                skins = VariantSkinPool.shuffleSeeded(skins, seed);
                // XORing with a constant gives the cape pool a seed distinct from the skin pool's.
                capes = VariantSkinPool.shuffleSeeded(capes, seed ^ 0x5DEECE66DL);
            }
            // Blocked candidates are passed along so no actor is created for them.
            List<UUID> created = ActorCommandHistory.placeActors(editorState, selected, config,
                    skins, capes, blockedCrowdIndices,
                    snapToSurface.get() ? surfaceProbe() : null);
            // When nothing was created, the selection is left as it was, but the popup still
            // closes below.
            if (!created.isEmpty()) {
                // The new actors become the selection.
                ActorPanelState.SELECTION.selectAll(created, ActorSelectionModel.Source.COMMAND);
                // Report a partial placement when some candidates were blocked.
                if (!blockedCrowdIndices.isEmpty()) {
                    // The message gets the created count and the blocked count, for example 3
                    // placed and 2 blocked.
                    ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.placement.placed_partial",
                            created.size(), blockedCrowdIndices.size()));
                }
            }
            // Closes after any accepted click, even when placeActors created nothing.
            ImGui.closeCurrentPopup();
        }
        if (!canPlace) {
            ImGui.endDisabled();
            // AllowWhenDisabled lets the reason tooltip appear over the greyed-out button.
            ImGuiHelper.tooltip(placementBlockedReason(selected, count[0]), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        ImGui.endPopup();
    }

    /** Indices of crowd candidates that must not become actors: every non-READY preview row. */
    private static Set<Integer> blockedCrowdIndices(List<ActorPlacementPreviewPlanner.Row> previewRows) {
        // Collects row.index() values rather than list positions, and includes any status other
        // than READY, not only the two known blocked ones.
        Set<Integer> blocked = new HashSet<>();
        for (ActorPlacementPreviewPlanner.Row row : previewRows) {
            if (row.status() != ActorPlacementPreviewPlanner.Status.READY) {
                blocked.add(row.index());
            }
        }
        return blocked;
    }

    /**
     * Checks run in order, so an empty selection is reported before the count; if both pass, all
     * candidates are taken to be blocked.
     */
    private static String placementBlockedReason(List<UUID> selected, int count) {
        if (selected.isEmpty()) {
            return I18n.get("flashreplay.actor.placement.blocked.no_selection");
        }
        if (count <= 0) {
            return I18n.get("flashreplay.actor.placement.blocked.count");
        }
        return I18n.get("flashreplay.actor.placement.blocked.all_blocked");
    }

    /**
     * Preview pipeline: {@code ActorPlacementEngine.computeOffsets} → {@code previewCrowd}.
     * Publishes a ghost per candidate with its yaw and blocked flag, and returns one status
     * row per candidate.
     */
    private static List<ActorPlacementPreviewPlanner.Row> previewRows(
            EditorState editorState,
            List<UUID> selected,
            ActorPlacementConfig config) {
        // Scene data is copied under the read lock, so the planning below runs on the snapshot
        // without holding the lock.
        PreviewSnapshot snapshot = previewSnapshot(editorState, selected);
        // Offsets are relative to a source; the planner combines them with each source base.
        List<Vector3d> offsets = ActorPlacementEngine.computeOffsets(config);
        List<ActorPlacementPreviewPlanner.SourceBase> sources =
                new ArrayList<>(snapshot.sources().size());
        // Converts this section's record into the planner's own SourceBase type, keeping the
        // selection order.
        for (PreviewSnapshot.SourceBase source : snapshot.sources()) {
            sources.add(new ActorPlacementPreviewPlanner.SourceBase(source.position(), source.yaw()));
        }
        // The snap toggle drives surface snapping; occupancy rejection comes from PREVIEW_OPTIONS.
        ActorPlacementPreviewPlanner.Options previewOptions = new ActorPlacementPreviewPlanner.Options(
                snapToSurface.get(), PREVIEW_OPTIONS.rejectOccupied());
        // A fresh probe is built every frame even when snapping is off; the planner decides
        // whether to call it, based on the options.
        ActorPlacementPreviewPlanner.CrowdPreview preview = ActorPlacementPreviewPlanner.previewCrowd(
                sources, offsets, previewOptions, surfaceProbe(), snapshot::isOccupied);
        // One ghost per candidate, flagged when the candidate is blocked.
        List<PlacementGhostPublisher.Ghost> ghosts = new ArrayList<>(preview.rowsWithYaw().size());
        for (ActorPlacementPreviewPlanner.RowYaw rowYaw : preview.rowsWithYaw()) {
            ghosts.add(new PlacementGhostPublisher.Ghost(
                    rowYaw.row().position(), rowYaw.yaw(),
                    rowYaw.row().status() != ActorPlacementPreviewPlanner.Status.READY));
        }
        // Ghosts are replaced every frame, stamped with the current nanoTime.
        PlacementGhostPublisher.publish(ghosts, System.nanoTime());
        // Only the status rows are returned; the yaw-carrying rows were used just for the ghosts.
        return preview.rows();
    }

    /**
     * Ground probe: casts a collider ray down the full column height and returns the hit Y.
     * Without a level every column misses.
     */
    private static ActorPlacementPreviewPlanner.SurfaceProbe surfaceProbe() {
        // The level is read once, when the probe is built, and captured by the lambda.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return (x, z) -> OptionalDouble.empty();
        }
        return (x, z) -> {
            // The ray runs from the world's top to its bottom, so the first hit is the highest
            // collision surface in that column; Fluid.NONE makes it pass through fluids.
            Vec3 from = new Vec3(x, level.getMaxY(), z);
            Vec3 to = new Vec3(x, level.getMinY(), z);
            BlockHitResult hit = level.clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            // A miss means no collider in the whole column, which the planner receives as an empty
            // value.
            return hit.getType() == HitResult.Type.MISS
                    ? OptionalDouble.empty()
                    : OptionalDouble.of(hit.getLocation().y);
        };
    }

    private static void renderPlacementPreview(List<ActorPlacementPreviewPlanner.Row> previewRows) {
        // Set even when there are no candidates, since the header and the empty-state text still
        // render.
        runtimeSmokeRenderedPlacementPreview = true;
        ImGuiHelper.separatorWithText("Preview");
        // With no rows, no table is begun, so there is nothing to end.
        if (previewRows.isEmpty()) {
            ImGui.textDisabled("No candidates");
            return;
        }

        // NoSavedSettings | RowBg | BordersInnerH | SizingStretchProp
        int flags = 24784;
        // endTable runs only when beginTable returned true, which ImGui requires.
        if (ImGui.beginTable("##ActorPlacementPreview", 3, flags)) {
            ImGui.tableSetupColumn("#", ImGuiTableColumnFlags.WidthFixed, 34.0F);
            ImGui.tableSetupColumn("Status", ImGuiTableColumnFlags.WidthFixed, 92.0F);
            ImGui.tableSetupColumn("Position", ImGuiTableColumnFlags.WidthStretch);
            for (ActorPlacementPreviewPlanner.Row row : previewRows) {
                renderPlacementPreviewRow(row);
            }
            ImGui.endTable();
        }
    }

    private static void renderPlacementPreviewRow(ActorPlacementPreviewPlanner.Row row) {
        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        // Shown 1-based, so index 0 reads as 1.
        ImGui.textDisabled(Integer.toString(row.index() + 1));
        ImGui.tableNextColumn();
        ImGui.textColored(statusColour(row.status()), statusLabel(row.status()));
        ImGui.tableNextColumn();
        ImGui.textDisabled(positionLabel(row.position()));
    }

    /**
     * Uses the same non-READY test as blockedCrowdIndices, so the smoke flag matches what
     * placement would skip.
     */
    private static boolean hasBlockedPreviewRows(List<ActorPlacementPreviewPlanner.Row> previewRows) {
        return previewRows.stream().anyMatch(row -> row.status() != ActorPlacementPreviewPlanner.Status.READY);
    }

    /**
     * Statuses not listed fall through to the muted text colour.
     */
    private static int statusColour(ActorPlacementPreviewPlanner.Status status) {
        if (status == ActorPlacementPreviewPlanner.Status.READY) {
            return ReplayUIPalette.STATUS_READY;
        }
        if (status == ActorPlacementPreviewPlanner.Status.BLOCKED_MISSING_SURFACE) {
            return ReplayUIPalette.STATUS_WARNING;
        }
        if (status == ActorPlacementPreviewPlanner.Status.BLOCKED_OCCUPIED) {
            return ReplayUIPalette.STATUS_ERROR;
        }
        return ReplayUIPalette.TEXT_MUTED;
    }

    private static String statusLabel(ActorPlacementPreviewPlanner.Status status) {
        if (status == ActorPlacementPreviewPlanner.Status.READY) {
            return "Ready";
        }
        if (status == ActorPlacementPreviewPlanner.Status.BLOCKED_MISSING_SURFACE) {
            return "No surface";
        }
        if (status == ActorPlacementPreviewPlanner.Status.BLOCKED_OCCUPIED) {
            return "Occupied";
        }
        // Statuses not listed show their raw enum name.
        return status.name();
    }

    private static String positionLabel(Vector3d position) {
        // Locale.ROOT keeps the decimal point a dot in every user locale; for example (1.25, 64,
        // -3) prints as "1.3, 64.0, -3.0".
        return String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", position.x, position.y, position.z);
    }

    /**
     * State read for the placement preview: the selected actors' source bases and the
     * positions already occupied by other actors.
     *
     * @param sources variant source bases in the selection's order
     */
    private record PreviewSnapshot(
            List<SourceBase> sources,
            List<Vector3d> occupiedPositions) {

        /** One preview variant: the source actor's first motion position and yaw. */
        record SourceBase(Vector3d position, float yaw) {}

        /**
         * Used when there is no current scene, giving no sources and no occupied positions.
         */
        static PreviewSnapshot empty() {
            return new PreviewSnapshot(List.of(), List.of());
        }

        /**
         * A linear scan over all occupied positions using an inclusive threshold.
         */
        boolean isOccupied(Vector3d position) {
            return occupiedPositions.stream()
                    .anyMatch(occupied -> occupied.distanceSquared(position) <= OCCUPIED_DISTANCE_SQUARED);
        }
    }

    private static PreviewSnapshot previewSnapshot(EditorState editorState, List<UUID> selected) {
        // The stamp must be released exactly once; the finally block covers the early empty return
        // and any exception.
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return PreviewSnapshot.empty();
            }
            List<PreviewSnapshot.SourceBase> sources = new ArrayList<>();
            for (UUID actorId : selected) {
                // Ids with no matching actor are skipped, so there can be fewer sources than
                // selected ids.
                Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
                if (actor == null) {
                    continue;
                }
                Optional<ActorMotionKeyframe> motion = actorMotion(scene, actor);
                // The first motion keyframe's position and yaw, or the origin and zero yaw.
                sources.add(new PreviewSnapshot.SourceBase(
                        motion.map(m -> new Vector3d(m.position)).orElseGet(Vector3d::new),
                        motion.map(m -> m.yaw).orElse(0F)));
            }
            // Occupancy = every motion position except the selected actors' own.
            List<Vector3d> occupiedPositions = new ArrayList<>();
            // Selected actors are excluded so their own positions never block candidates; null
            // actors or ids are skipped.
            Set<UUID> selectedIds = new HashSet<>(selected);
            for (Actor actor : scene.actors()) {
                if (actor != null && actor.actorId != null && !selectedIds.contains(actor.actorId)) {
                    // Actors without a usable first motion keyframe add no occupied position.
                    actorPosition(scene, actor).ifPresent(occupiedPositions::add);
                }
            }
            // Immutable copies, so the snapshot cannot change after the lock is released.
            return new PreviewSnapshot(List.copyOf(sources), List.copyOf(occupiedPositions));
        } finally {
            editorState.release(stamp);
        }
    }

    private static Optional<Vector3d> actorPosition(EditorScene scene, Actor actor) {
        // The position is copied into a new Vector3d, so callers cannot modify the keyframe's own
        // vector.
        return actorMotion(scene, actor).map(motion -> new Vector3d(motion.position));
    }

    private static Optional<ActorMotionKeyframe> actorMotion(EditorScene scene, Actor actor) {
        // Each guard below returns empty instead of throwing: missing tracks, an out-of-range
        // index such as -1, a null or empty track, or a first keyframe of another type.
        if (actor == null || actor.tracks == null) {
            return Optional.empty();
        }
        int trackIndex = actor.tracks.motionTrackIndex;
        if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
            return Optional.empty();
        }
        KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
        if (track == null || track.keyframesByTick.isEmpty()) {
            return Optional.empty();
        }
        // Takes the entry with the lowest tick key only; later keyframes are not searched.
        Keyframe keyframe = track.keyframesByTick.firstEntry().getValue();
        if (keyframe instanceof ActorMotionKeyframe motion) {
            return Optional.of(motion);
        }
        return Optional.empty();
    }

    private static int clampedPattern() {
        // Protects the PATTERNS lookup if patternChoice ever holds an index outside the array.
        int i = patternChoice.get();
        return i >= 0 && i < PATTERNS.length ? i : 0;
    }

    private static String patternLabel(ActorPlacementConfig.Pattern pattern) {
        // GRID, for example, becomes the key suffix "grid"; Locale.ROOT keeps lowercasing
        // independent of the user's locale.
        return I18n.get("flashreplay.actor.placement.pattern." + pattern.name().toLowerCase(Locale.ROOT));
    }

    /** Forget runtime-smoke proof flags between smoke lifecycles. */
    public static void resetRuntimeSmokeRenderedPlacementControls() {
        // Clears all five flags, including any pending popup request.
        runtimeSmokeRenderedPlacementControls = false;
        runtimeSmokeOpenPlacementPopup = false;
        runtimeSmokeRenderedPlacementPreview = false;
        runtimeSmokeRenderedBlockedPlacementPreview = false;
        runtimeSmokeDisabledPlacementCommit = false;
    }

    public static boolean hasRuntimeSmokeRenderedPlacementControls() {
        return runtimeSmokeRenderedPlacementControls;
    }

    /** Request that the next enabled render opens the placement popup. */
    public static void requestRuntimeSmokePlacementPopup() {
        // Consumed by the next renderPlaceButton call that has enabled set to true.
        runtimeSmokeOpenPlacementPopup = true;
    }

    public static boolean hasRuntimeSmokeRenderedPlacementPreview() {
        return runtimeSmokeRenderedPlacementPreview;
    }

    public static boolean hasRuntimeSmokeRenderedBlockedPlacementPreview() {
        return runtimeSmokeRenderedBlockedPlacementPreview;
    }

    public static boolean hasRuntimeSmokeDisabledPlacementCommit() {
        return runtimeSmokeDisabledPlacementCommit;
    }
}
