/*
 * Keeps static per-bone edit buffers (rotation in degrees, position offset, a visibility flag and
 * a parent override), draws them as ImGui rows, and turns them back into BodyPartPose and parent
 * maps. A load call (load, loadForCompactAuthoring, or editFor on a new keyframe) fixes the active
 * bone order and fills the buffers. render then changes those buffers in place and reports whether
 * anything changed, and snapshot and snapshotParents read them out. In compact design mode a row
 * such as "forearm" stands for a left and right bone pair: snapshot writes its pose to both, and
 * parent overrides are matched side by side. All state is static, so one pose is edited at a time.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;

import imgui.lordbanana.ImGui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

/**
 * ImGui body part pose widgets for the actor editor.
 */
public final class ActorPoseEditor {

    // Compact design rows that drive both the left and the right bone.
    private static final Map<String, List<String>> COMPACT_RICH_ROW_OUTPUTS = Map.of(
            "forearm", List.of("left_forearm", "right_forearm"),
            "hand", List.of("left_hand", "right_hand"),
            "shoulder", List.of("left_shoulder", "right_shoulder"),
            "calf", List.of("left_lower_leg", "right_lower_leg"));

    /**
     * Three-element arrays per bone, in degrees, keyed by bone id. rotationDegrees hands out these
     * same arrays, so callers edit the buffers directly.
     */
    private static final Map<String, float[]> rotations = new LinkedHashMap<>();
    private static final Map<String, float[]> positions = new LinkedHashMap<>();
    private static final Map<String, boolean[]> visibility = new LinkedHashMap<>();
    private static final Map<String, String> parentOverrides = new LinkedHashMap<>();

    /**
     * Row order for render, snapshot, the gizmo combo and the parent candidates; replaced
     * wholesale by loadOrdered.
     */
    private static List<String> activeBones = List.of();
    /**
     * Compared by identity in editFor, so buffers are reloaded only when a different keyframe
     * instance is passed; null forces the next editFor to reload.
     */
    private static ActorPoseKeyframe boundKeyframe;

    private ActorPoseEditor() {}

    /**
     * Only creates missing defaults (zero rotation and offset, visible) and never replaces an
     * existing array, so references already handed out stay valid.
     */
    private static void ensureBuffers(String bone) {
        rotations.computeIfAbsent(bone, b -> new float[3]);
        positions.computeIfAbsent(bone, b -> new float[3]);
        visibility.computeIfAbsent(bone, b -> new boolean[] { true });
    }

    /**
     * Returns true if any widget changed a buffer this frame. Rotation scrubs in 0.25 degree steps
     * within -180 to 180, and position in 0.01 steps within -1 to 1.
     */
    public static boolean render() {
        boolean changed = false;

        renderGizmoBoneSelector();

        for (String part : activeBones) {
            ensureBuffers(part);
            ImGui.pushID("pose_" + part);

            // The click check runs whether the header opens or closes, so clicking any header also
            // selects that bone in the gizmo.
            boolean open = ImGui.collapsingHeader(boneLabel(part));
            if (ImGui.isItemClicked()) {
                com.mivefen.flashreplay.editor.ui.windows.BonePoseGizmo.selectBone(part);
            }
            if (open) {
                float[] rot = rotations.get(part);
                float[] pos = positions.get(part);
                boolean[] vis = visibility.get(part);

                ImGui.setNextItemWidth(ReplayUI.scaleUi(220));
                if (ImGuiHelper.scrubFloat3(I18n.get("flashreplay.actor.pose.rotation"), rot,
                        0.25f, -180f, 180f, "%.2f")) {
                    changed = true;
                }

                ImGui.setNextItemWidth(ReplayUI.scaleUi(220));
                if (ImGuiHelper.scrubFloat3(I18n.get("flashreplay.actor.pose.position"), pos,
                        0.01f, -1f, 1f, "%.3f")) {
                    changed = true;
                }

                // The checkbox reports a click rather than a new value, so the flag is flipped
                // here.
                if (ReplayUICheckbox.render("##ActorPoseVisible_" + part,
                        I18n.get("flashreplay.actor.pose.visible"), vis[0])) {
                    vis[0] = !vis[0];
                    changed = true;
                }

                if (renderParentSelector(part)) {
                    changed = true;
                }
            }

            ImGui.popID();
        }

        // Reset also clears every parent override, not just the pose buffers.
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.pose.reset"))) {
            reset();
            changed = true;
        }

        return changed;
    }

    /**
     * Combo index 0 is the default entry, and index n is the nth candidate from
     * parentCandidateBones.
     */
    private static boolean renderParentSelector(String part) {
        String[] options = parentOverrideOptions(part);
        int currentIndex = parentOverrideIndex(part);
        ImGui.textUnformatted(I18n.get("flashreplay.actor.pose.parent"));
        int picked = ReplayUICombo.render("##ActorPoseParent_" + part, options, currentIndex);
        return setParentOverrideIndex(part, picked);
    }

    public static String boneLabel(String part) {
        String key = "flashreplay.actor.pose.part." + part;
        String label = I18n.get(key);
        // A translation lookup that returns the key itself means no label exists, so the raw bone
        // id is shown instead.
        return label.equals(key) ? part : label;
    }

    /**
     * Maps rig ids to design names, e.g. "pelvis" becomes "body" and "left_arm" becomes "left
     * arm". This mirrors designBoneCandidates, where design "body" prefers pelvis.
     */
    public static String designBoneLabel(String part) {
        if (part == null) {
            return "";
        }
        return switch (part) {
            case "body" -> "torso";
            case "pelvis" -> "body";
            case "left_lower_leg" -> "left calf";
            case "right_lower_leg" -> "right calf";
            default -> part.replace('_', ' ');
        };
    }

    /**
     * Labels keep the collection's iteration order, so index i matches the ith bone.
     */
    public static String[] designBoneOptions(Collection<String> bones) {
        if (bones == null || bones.isEmpty()) {
            return new String[0];
        }
        String[] options = new String[bones.size()];
        int i = 0;
        for (String bone : bones) {
            options[i++] = designBoneLabel(bone);
        }
        return options;
    }

    public static void load(Map<String, BodyPartPose> parts) {
        load(parts, List.of());
    }

    /**
     * Loads poses and parent overrides for compact design editing, ordering the rows from the edited
     * skeleton, the design bones and the keyed bones, and unbinds any keyframe.
     */
    public static void loadForCompactAuthoring(Map<String, BodyPartPose> parts, Map<String, String> parentOverrides,
            Collection<String> fallbackBones) {
        // The keys of parts count as keyed bones, so any bone that already has a pose keeps a row.
        List<String> bones = compactDesignBoneOrder(
                com.mivefen.flashreplay.editor.ui.windows.BonePoseGizmo.editedSkeletonBoneIds(), fallbackBones,
                parts == null ? List.of() : parts.keySet());
        loadOrdered(parts, bones);
        loadParents(parentOverrides);
        boundKeyframe = null;
    }

    /**
     * Order is the edited skeleton's bones first, fallback bones only when the skeleton is empty,
     * then the pose keys; the set drops duplicates.
     */
    private static void load(Map<String, BodyPartPose> parts, Collection<String> fallbackBones) {
        LinkedHashSet<String> active = new LinkedHashSet<>(com.mivefen.flashreplay.editor.ui.windows.BonePoseGizmo.editedSkeletonBoneIds());
        if (active.isEmpty() && fallbackBones != null) {
            active.addAll(fallbackBones);
        }
        if (parts != null) {
            active.addAll(parts.keySet());
        }
        loadOrdered(parts, active);
    }

    /**
     * Builds compact rows as design bones, then live bones, then keyed bones. Example: design
     * [torso, head], live [head, body, hat, left_arm], no keys. torso resolves to body, head to
     * head, live adds left_arm and skips hat, giving [body, head, left_arm].
     */
    public static List<String> compactDesignBoneOrder(Collection<String> liveBones, Collection<String> designBones,
            Collection<String> keyedBones) {
        LinkedHashSet<String> live = compactDesignLiveBones(liveBones, designBones);
        LinkedHashSet<String> keyed = new LinkedHashSet<>();
        if (keyedBones != null) {
            keyed.addAll(keyedBones);
        }

        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        if (designBones != null) {
            for (String designBone : designBones) {
                // Spaces become underscores, so "left arm" matches the id left_arm.
                String designId = designBone == null ? "" : designBone.replace(' ', '_');
                if (COMPACT_RICH_ROW_OUTPUTS.containsKey(designId)) {
                    // A rich row is kept if the design asks for a rich rig or one of its outputs
                    // is live or keyed. Otherwise it is dropped entirely rather than tried as
                    // ordinary candidates.
                    if (designWantsRichRig(designBones) || hasAnyCompactRichTarget(designId, live) || hasAnyCompactRichTarget(designId, keyed)) {
                        ordered.add(designId);
                    }
                    continue;
                }
                for (String candidate : designBoneCandidates(designBone)) {
                    // An empty live set means no skeleton is known, so the first candidate is
                    // taken. Otherwise the first candidate that is live or keyed wins, and if none
                    // match, the design bone gets no row.
                    if (live.isEmpty() || live.contains(candidate) || keyed.contains(candidate)) {
                        ordered.add(candidate);
                        break;
                    }
                }
            }
        }

        for (String bone : live) {
            // Skips "hat" and any bone already driven by a rich row, e.g. left_forearm once a
            // "forearm" row exists.
            if (!isCompactReferenceHiddenLiveBone(bone) && !isCoveredByCompactRichRow(bone, ordered)) {
                ordered.add(bone);
            }
        }
        // Keyed bones are added without the hat filter, so every keyed bone not already driven by
        // a rich row gets a row.
        for (String bone : keyed) {
            if (!isCoveredByCompactRichRow(bone, ordered)) {
                ordered.add(bone);
            }
        }
        return new ArrayList<>(ordered);
    }

    /**
     * Example: "hand" gives [left_hand, right_hand]; any non-rich id gives a single-element list
     * of itself.
     */
    public static List<String> compactDesignOutputBones(String bone) {
        List<String> outputs = COMPACT_RICH_ROW_OUTPUTS.get(bone);
        return outputs == null ? List.of(bone) : outputs;
    }

    /**
     * Picks the first output bone present in the live bones, falling back to the left one, so the
     * gizmo targets a bone that exists.
     */
    public static String designGizmoBoneForRow(String bone, Collection<String> liveBones) {
        List<String> outputs = COMPACT_RICH_ROW_OUTPUTS.get(bone);
        if (outputs == null || outputs.isEmpty()) {
            return bone;
        }
        if (liveBones != null) {
            for (String output : outputs) {
                if (liveBones.contains(output)) {
                    return output;
                }
            }
        }
        return outputs.getFirst();
    }

    /**
     * The inverse of compactDesignOutputBones: with rows [hand], "right_hand" maps to "hand". An
     * id with no covering row comes back unchanged.
     */
    public static String compactDesignRowForOutputBone(String bone, Collection<String> compactRows) {
        if (bone == null || compactRows == null || compactRows.isEmpty()) {
            return bone;
        }
        if (compactRows.contains(bone)) {
            return bone;
        }
        for (String row : compactRows) {
            List<String> outputs = COMPACT_RICH_ROW_OUTPUTS.get(row);
            if (outputs != null && outputs.contains(bone)) {
                return row;
            }
        }
        return bone;
    }

    private static boolean hasAnyCompactRichTarget(String row, Collection<String> bones) {
        List<String> outputs = COMPACT_RICH_ROW_OUTPUTS.get(row);
        if (bones == null || outputs == null) {
            return false;
        }
        for (String output : outputs) {
            if (bones.contains(output)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCoveredByCompactRichRow(String bone, Collection<String> compactRows) {
        if (bone == null || compactRows == null) {
            return false;
        }
        for (String row : compactRows) {
            List<String> outputs = COMPACT_RICH_ROW_OUTPUTS.get(row);
            if (outputs != null && outputs.contains(bone)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCompactReferenceHiddenLiveBone(String bone) {
        return "hat".equals(bone);
    }

    /**
     * When the design asks for a rich rig on a plain humanoid, BIPED bone ids go before the source
     * bones. That makes rich outputs count as live.
     */
    private static LinkedHashSet<String> compactDesignLiveBones(Collection<String> liveBones,
            Collection<String> designBones) {
        LinkedHashSet<String> source = new LinkedHashSet<>();
        if (liveBones != null) {
            source.addAll(liveBones);
        }
        LinkedHashSet<String> live = new LinkedHashSet<>();
        if (designWantsRichRig(designBones) && looksLikeVanillaHumanoid(source)) {
            live.addAll(com.mivefen.flashreplay.actor.skeleton.ActorSkeleton.BIPED.boneIds());
        }
        live.addAll(source);
        return live;
    }

    private static boolean designWantsRichRig(Collection<String> designBones) {
        return designBones != null && (designBones.contains("forearm") || designBones.contains("hand")
                || designBones.contains("shoulder") || designBones.contains("calf"));
    }

    /**
     * Six base bones must be present and no forearm, hand or pelvis bones, i.e. the rig has no
     * finer arm or torso split.
     */
    private static boolean looksLikeVanillaHumanoid(Collection<String> bones) {
        return bones != null
                && bones.contains("head")
                && bones.contains("body")
                && bones.contains("left_arm")
                && bones.contains("right_arm")
                && bones.contains("left_leg")
                && bones.contains("right_leg")
                && !bones.contains("left_forearm")
                && !bones.contains("right_forearm")
                && !bones.contains("left_hand")
                && !bones.contains("right_hand")
                && !bones.contains("pelvis");
    }

    /**
     * Candidates are in order of preference; rich ids try the left output, then the right, then
     * the bare id.
     */
    private static List<String> designBoneCandidates(String designBone) {
        String id = designBone == null ? "" : designBone.replace(' ', '_');
        return switch (id) {
            case "torso" -> List.of("body");
            case "body" -> List.of("pelvis", "body");
            case "forearm" -> List.of("left_forearm", "right_forearm", "forearm");
            case "hand" -> List.of("left_hand", "right_hand", "hand");
            case "shoulder" -> List.of("left_shoulder", "right_shoulder", "shoulder");
            case "calf" -> List.of("left_lower_leg", "right_lower_leg", "calf");
            default -> List.of(id);
        };
    }

    /**
     * Every active buffer is reset first, so values from an earlier load do not survive. Then each
     * row takes its first matching output's pose. Finally every entry in parts is written to its
     * own buffer, including bones that are not active and which snapshot therefore ignores.
     */
    private static void loadOrdered(Map<String, BodyPartPose> parts, Collection<String> orderedBones) {
        activeBones = new ArrayList<>(orderedBones);
        for (String bone : activeBones) {
            ensureBuffers(bone);
            float[] rot = rotations.get(bone);
            float[] pos = positions.get(bone);
            rot[0] = rot[1] = rot[2] = 0f;
            pos[0] = pos[1] = pos[2] = 0f;
            visibility.get(bone)[0] = true;
        }
        if (parts == null) {
            return;
        }
        for (String part : activeBones) {
            // Example: row "hand" with only right_hand posed takes the right_hand pose.
            BodyPartPose pose = firstPoseForCompactRow(parts, part);
            if (pose != null) {
                applyPoseToBuffers(part, pose);
            }
        }
        for (Map.Entry<String, BodyPartPose> entry : parts.entrySet()) {
            String bone = entry.getKey();
            ensureBuffers(bone);
            applyPoseToBuffers(bone, entry.getValue());
        }
    }

    private static BodyPartPose firstPoseForCompactRow(Map<String, BodyPartPose> parts, String row) {
        BodyPartPose selected = null;
        for (String outputBone : compactDesignOutputBones(row)) {
            BodyPartPose pose = parts.get(outputBone);
            if (pose != null) {
                selected = pose;
                break;
            }
        }
        return selected;
    }

    /**
     * Poses store radians and the buffers degrees, e.g. rotX of pi/2 becomes 90.
     */
    private static void applyPoseToBuffers(String bone, BodyPartPose pose) {
        float[] rot = rotations.get(bone);
        float[] pos = positions.get(bone);
        rot[0] = (float) Math.toDegrees(pose.rotX());
        rot[1] = (float) Math.toDegrees(pose.rotY());
        rot[2] = (float) Math.toDegrees(pose.rotZ());
        pos[0] = pose.posX();
        pos[1] = pose.posY();
        pos[2] = pose.posZ();
        visibility.get(bone)[0] = pose.visible();
    }

    public static List<String> activeBones() {
        // An immutable copy, so callers cannot change the row order.
        return List.copyOf(activeBones);
    }

    /**
     * Returns the live buffer, creating a zeroed one for an unknown bone. Writes by the caller
     * show up in render and snapshot.
     */
    public static float[] rotationDegrees(String bone) {
        ensureBuffers(bone);
        return rotations.get(bone);
    }

    public static float[] positionOffset(String bone) {
        ensureBuffers(bone);
        return positions.get(bone);
    }

    public static boolean visible(String bone) {
        ensureBuffers(bone);
        return visibility.get(bone)[0];
    }

    public static void setVisible(String bone, boolean value) {
        ensureBuffers(bone);
        visibility.get(bone)[0] = value;
    }

    /**
     * Entry 0 is the default label; entry i+1 labels candidate i, matching parentOverrideIndex.
     */
    public static String[] parentOverrideOptions(String bone) {
        List<String> parentBones = parentCandidateBones(bone);
        String[] options = new String[parentBones.size() + 1];
        options[0] = I18n.get("flashreplay.actor.pose.parent.default");
        for (int i = 0; i < parentBones.size(); i++) {
            options[i + 1] = boneLabel(parentBones.get(i));
        }
        return options;
    }

    public static String[] designParentOverrideOptions(String bone) {
        List<String> parentBones = parentCandidateBones(bone);
        String[] options = new String[parentBones.size() + 1];
        options[0] = I18n.get("flashreplay.actor.pose.parent.default");
        for (int i = 0; i < parentBones.size(); i++) {
            options[i + 1] = designBoneLabel(parentBones.get(i));
        }
        return options;
    }

    /**
     * Returns 0 when there is no override or the stored parent is not a current candidate, e.g. a
     * bone that has left the active list.
     */
    public static int parentOverrideIndex(String bone) {
        String currentParent = parentOverrides.getOrDefault(bone, "");
        List<String> parentBones = parentCandidateBones(bone);
        for (int i = 0; i < parentBones.size(); i++) {
            if (parentBones.get(i).equals(currentParent)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns false when the pick equals the current index. An index outside 1 to the candidate
     * count clears the override. Example: with candidates [body, head], pick 2 stores head.
     */
    public static boolean setParentOverrideIndex(String bone, int picked) {
        List<String> parentBones = parentCandidateBones(bone);
        int currentIndex = parentOverrideIndex(bone);
        if (picked == currentIndex) {
            return false;
        }
        if (picked <= 0 || picked > parentBones.size()) {
            parentOverrides.remove(bone);
        } else {
            parentOverrides.put(bone, parentBones.get(picked - 1));
        }
        return true;
    }

    /**
     * All active bones except the bone itself, in active order.
     */
    private static List<String> parentCandidateBones(String bone) {
        List<String> parentBones = new ArrayList<>();
        for (String other : activeBones) {
            if (!other.equals(bone)) {
                parentBones.add(other);
            }
        }
        return parentBones;
    }

    /**
     * On a change, the snapshots are taken now and captured, so the update callback copies fixed
     * maps into the keyframe it is given, replacing its parts and overrides wholesale. That
     * keyframe must be an ActorPoseKeyframe or the cast fails.
     */
    public static void editFor(ActorPoseKeyframe keyframe, Consumer<Consumer<Keyframe>> update) {
        if (boundKeyframe != keyframe) {
            load(keyframe.parts);
            loadParents(keyframe.parentOverrides);
            boundKeyframe = keyframe;
        }
        if (render()) {
            Map<String, BodyPartPose> snap = snapshot();
            Map<String, String> parents = snapshotParents();
            update.accept(k -> {
                ActorPoseKeyframe pk = (ActorPoseKeyframe) k;
                pk.parts.clear();
                pk.parts.putAll(snap);
                pk.parentOverrides.clear();
                pk.parentOverrides.putAll(parents);
            });
        }
    }
    private static void loadParents(Map<String, String> overrides) {
        parentOverrides.clear();
        if (overrides != null) {
            parentOverrides.putAll(overrides);
        }
    }

    /**
     * Converts degrees back to radians and leaves out poses equal to IDENTITY, so untouched bones
     * are not stored. A rich row writes the same pose object to both of its output bones.
     */
    public static Map<String, BodyPartPose> snapshot() {
        Map<String, BodyPartPose> out = new LinkedHashMap<>();
        for (String part : activeBones) {
            float[] rot = rotations.get(part);
            float[] pos = positions.get(part);
            boolean[] vis = visibility.get(part);
            if (rot == null || pos == null || vis == null) {
                continue;
            }
            BodyPartPose pose = new BodyPartPose(
                    (float) Math.toRadians(rot[0]), (float) Math.toRadians(rot[1]), (float) Math.toRadians(rot[2]),
                    pos[0], pos[1], pos[2],
                    vis[0]);
            if (!pose.equals(BodyPartPose.IDENTITY)) {
                for (String outputBone : compactDesignOutputBones(part)) {
                    out.put(outputBone, pose);
                }
            }
        }
        return out;
    }

    /**
     * Returns the parent overrides with compact rows expanded into their output bones, validated against
     * the edited skeleton plus any referenced bones it lacks.
     */
    public static Map<String, String> snapshotParents() {
        Map<String, String> raw = new LinkedHashMap<>();
        for (String part : activeBones) {
            String parent = parentOverrides.get(part);
            // Empty or self-parent overrides are skipped, since they would set no parent.
            if (parent == null || parent.isEmpty() || parent.equals(part)) {
                continue;
            }
            for (String outputBone : compactDesignOutputBones(part)) {
                // Example: row "hand" with parent "forearm" gives left_hand to left_forearm and
                // right_hand to right_forearm. A sideless output such as "head" under "forearm"
                // keeps "forearm" itself.
                String outputParent = compactDesignParentOutputBone(parent, outputBone);
                if (outputParent != null && !outputParent.isEmpty() && !outputParent.equals(outputBone)) {
                    raw.put(outputBone, outputParent);
                }
            }
        }
        // The validator sees the edited skeleton plus placeholder bones for any referenced ids it
        // lacks, built below.
        return com.mivefen.flashreplay.actor.skeleton.BoneParentOverrideValidator.validate(parentValidationSkeleton(raw), raw);
    }

    /**
     * Returns the edited skeleton unchanged unless an override names a bone it does not contain.
     * In that case a copy is built with a Bone.of entry, given null and zero values, for each
     * missing id.
     */
    private static com.mivefen.flashreplay.actor.skeleton.ActorSkeleton parentValidationSkeleton(
            Map<String, String> raw) {
        com.mivefen.flashreplay.actor.skeleton.ActorSkeleton resolved =
                com.mivefen.flashreplay.editor.ui.windows.BonePoseGizmo.editedSkeleton();
        if (raw.isEmpty()) {
            return resolved;
        }
        LinkedHashSet<String> referenced = new LinkedHashSet<>();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().isBlank()) {
                referenced.add(entry.getKey());
            }
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                referenced.add(entry.getValue());
            }
        }
        boolean needsAugment = false;
        for (String bone : referenced) {
            if (!resolved.contains(bone)) {
                needsAugment = true;
                break;
            }
        }
        if (!needsAugment) {
            return resolved;
        }
        List<com.mivefen.flashreplay.actor.skeleton.Bone> bones = new ArrayList<>(resolved.bones());
        for (String bone : referenced) {
            if (!resolved.contains(bone)) {
                bones.add(com.mivefen.flashreplay.actor.skeleton.Bone.of(bone, null, 0f, 0f, 0f));
            }
        }
        return new com.mivefen.flashreplay.actor.skeleton.ActorSkeleton(bones);
    }

    /**
     * Same result as snapshotParents, built fresh from the current buffers on every call.
     */
    public static Map<String, String> parentOverridesSnapshotForOutliner() {
        return snapshotParents();
    }
    /**
     * A parent with one output maps to that output. A rich parent maps to the output on the
     * child's side, or stays as the row id when the child has no side prefix.
     */
    private static String compactDesignParentOutputBone(String parent, String outputBone) {
        List<String> parentOutputs = compactDesignOutputBones(parent);
        if (parentOutputs.size() == 1) {
            return parentOutputs.get(0);
        }

        String side = outputBone.startsWith("left_") ? "left_"
                : outputBone.startsWith("right_") ? "right_" : "";
        if (!side.isEmpty()) {
            for (String parentOutput : parentOutputs) {
                if (parentOutput.startsWith(side)) {
                    return parentOutput;
                }
            }
        }
        return parent;
    }

    private static void renderGizmoBoneSelector() {
        ImGui.textUnformatted(I18n.get("flashreplay.actor.pose.gizmo_bone"));
        if (activeBones.isEmpty()) {
            return;
        }
        String current = com.mivefen.flashreplay.editor.ui.windows.BonePoseGizmo.selectedBone();
        String[] options = activeBones.toArray(new String[0]);
        // If the gizmo's bone is not active, the combo shows the first bone. The selection only
        // changes once the user picks a different index.
        int currentIndex = Math.max(0, activeBones.indexOf(current));
        int picked = ReplayUICombo.render("##fr_gizmo_bone", options, currentIndex);
        if (picked != currentIndex) {
            com.mivefen.flashreplay.editor.ui.windows.BonePoseGizmo.selectBone(activeBones.get(picked));
        }
    }

    /**
     * Restores defaults only for active bones but clears all parent overrides, including those of
     * inactive bones.
     */
    public static void reset() {
        for (String part : activeBones) {
            ensureBuffers(part);
            float[] rot = rotations.get(part);
            float[] pos = positions.get(part);
            rot[0] = rot[1] = rot[2] = 0f;
            pos[0] = pos[1] = pos[2] = 0f;
            visibility.get(part)[0] = true;
        }
        parentOverrides.clear();
    }
}
