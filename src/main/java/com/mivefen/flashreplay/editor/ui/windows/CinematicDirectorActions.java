package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.cinematic.camera.duel.DuelCameraFraming;
import com.mivefen.flashreplay.cinematic.camera.rig.CameraRigRequest;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;

import java.util.Objects;
import java.util.UUID;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Pure rules and mutation helpers backing the Cinematic Director window.
 *
 * <p>This class works over plain values (or {@link CinematicShot} / a {@link Requirement} enum)
 * so the rules and mutations are render-loop-independent and unit-testable without ImGui. The
 * live window supplies the gate inputs and calls the mutation helpers.
 *
 * <p>Stateless; this class only classifies and constructs.
 */
final class CinematicDirectorActions {

    private CinematicDirectorActions() {
    }

    /**
     * Why a control is disabled. {@link #NONE} means it is usable.
     *
     * <p>ImGui's {@code beginDisabled()} swallows hover, so a non-{@link #NONE} requirement must be
     * routed through {@link #tooltipKey()} and shown by the window as a tooltip.
     */
    enum Requirement {
        /**
         * NONE has no translation key, and tooltipKey() throws on it, so callers must check
         * blocked() before asking for a tooltip.
         */
        NONE(null),
        NO_SOURCE("flashreplay.cinematic_director_req_no_source"),
        NO_REPLAY("flashreplay.cinematic_director_req_no_replay"),
        NO_RANGE("flashreplay.cinematic_director_req_no_range"),
        NO_CAMERA("flashreplay.cinematic_director_req_no_camera"),
        NO_START_POSE("flashreplay.cinematic_director_req_no_start_pose"),
        NO_END_POSE("flashreplay.cinematic_director_req_no_end_pose"),
        NO_FOV("flashreplay.cinematic_director_req_no_fov"),
        NO_SELECTION("flashreplay.cinematic_director_req_no_selection"),
        NO_SUBJECT("flashreplay.cinematic_director_req_no_subject"),
        NOTHING_PINNED("flashreplay.cinematic_director_req_nothing_pinned"),
        NO_OPPONENT("flashreplay.cinematic_director_req_no_opponent"),
        SAME_SUBJECT("flashreplay.cinematic_director_req_same_subject"),
        SUBJECT_MISSING("flashreplay.cinematic_director_req_subject_missing");

        private final String tooltipKey;

        Requirement(String tooltipKey) {
            this.tooltipKey = tooltipKey;
        }

        /** {@code true} when this requirement disables its control (i.e. anything but {@link #NONE}). */
        boolean blocked() {
            return this != NONE;
        }

        /** The translation key for this requirement's reason; only valid for a blocked requirement. */
        String tooltipKey() {
            return Objects.requireNonNull(tooltipKey, "NONE carries no tooltip");
        }
    }

    /** Inclusive-exclusive source tick range staged by "Set Start" / "Set End". */
    record ShotRange(int startTick, int endTick) {
    }

    /** A resolved preview-take range in replay-absolute ticks ({@code end} is exclusive). */
    record PreviewRange(int startTick, int endTick) {
    }

    /** A recognized Director keyboard chord. */
    enum Shortcut {
        NONE, SET_START, SET_END, PREVIEW_TAKE, DUPLICATE_TAKE, ADD_CAMERA_POINT
    }

    // ---- Requirement gates (inputs captured by the window; the rule lives here) ----

    /** Range-staging controls (Set Start/End) need a known timeline length. */
    static Requirement shotRangeGate(int totalTicks) {
        // A zero or negative length means no source is loaded. For that case Set Start and Set End
        // both return the (0, 0) range.
        return totalTicks > 0 ? Requirement.NONE : Requirement.NO_SOURCE;
    }

    /** Previewing a take needs the replay server and a non-empty take range. */
    static Requirement previewGate(boolean hasReplayServer, boolean hasPreviewRange) {
        // Each gate tests its inputs in a fixed order and reports only the first failure, so the
        // order decides which reason the tooltip shows. Here a missing server wins over an empty
        // range.
        if (!hasReplayServer) {
            return Requirement.NO_REPLAY;
        }
        return hasPreviewRange ? Requirement.NONE : Requirement.NO_RANGE;
    }

    /** Adding a manual camera point needs a free camera and a staged range. */
    static Requirement addCameraPointGate(boolean hasCamera, boolean hasRange) {
        // Range is checked before camera, so when both are missing the tooltip asks for a range.
        if (!hasRange) {
            return Requirement.NO_RANGE;
        }
        return hasCamera ? Requirement.NONE : Requirement.NO_CAMERA;
    }

    /** Capturing the current pose on the free camera needs the camera. */
    static Requirement capturePoseGate(boolean hasCamera) {
        return hasCamera ? Requirement.NONE : Requirement.NO_CAMERA;
    }

    /** Setting the focus needs the camera and a resolved replay selection. */
    static Requirement setFocusGate(boolean hasCamera, boolean hasSelectedEntity) {
        // Unlike the range gates, camera is checked first here, so with neither present the reason
        // is NO_CAMERA.
        if (!hasCamera) {
            return Requirement.NO_CAMERA;
        }
        return hasSelectedEntity ? Requirement.NONE : Requirement.NO_SELECTION;
    }

    /** Any range rig needs a camera and a range. */
    static Requirement poseRigGate(boolean hasCamera, boolean hasRange) {
        if (!hasRange) {
            return Requirement.NO_RANGE;
        }
        return hasCamera ? Requirement.NONE : Requirement.NO_CAMERA;
    }

    /** A static-framing rig needs a range only. */
    static Requirement rangeRigGate(boolean hasRange) {
        return hasRange ? Requirement.NONE : Requirement.NO_RANGE;
    }

    /** Pose-to-pose needs a range and both captured endpoints. */
    static Requirement motionRigGate(boolean hasStartPose, boolean hasEndPose, boolean hasRange) {
        if (!hasRange) {
            return Requirement.NO_RANGE;
        }
        if (!hasStartPose) {
            return Requirement.NO_START_POSE;
        }
        return hasEndPose ? Requirement.NONE : Requirement.NO_END_POSE;
    }

    /** Vertigo needs a range, a camera, and a declared vertical FOV. */
    static Requirement vertigoRigGate(boolean hasCamera, boolean hasRange, boolean hasFov) {
        // Delegates so Vertigo reports range and camera reasons in the same order as the other
        // pose rigs. FOV is reported only once both pass.
        Requirement pose = poseRigGate(hasCamera, hasRange);
        if (pose.blocked()) {
            return pose;
        }
        return hasFov ? Requirement.NONE : Requirement.NO_FOV;
    }

    /** Pinning into the Target Subject slot needs a resolved replay selection. */
    static Requirement pinGate(boolean hasSelectedEntity) {
        return hasSelectedEntity ? Requirement.NONE : Requirement.NO_SELECTION;
    }

    /** Clearing needs something currently pinned. */
    static Requirement clearGate(boolean hasPinnedSubject) {
        return hasPinnedSubject ? Requirement.NONE : Requirement.NOTHING_PINNED;
    }

    /** Subject Follow needs a range plus a pinned subject. */
    static Requirement subjectRigGate(UUID subject, boolean hasRange) {
        if (!hasRange) {
            return Requirement.NO_RANGE;
        }
        return subject != null ? Requirement.NONE : Requirement.NO_SUBJECT;
    }

    /**
     * Two-Person Duel needs a range plus two DISTINCT captured subjects, and both must resolve.
     * {@code subjectAResolved}/{@code subjectBResolved} tell whether that slot's UUID currently
     * resolves to a live entity.
     */
    static Requirement duelRigGate(UUID subjectA, UUID subjectB, boolean hasRange,
                                   boolean subjectAResolved, boolean subjectBResolved) {
        if (!hasRange) {
            return Requirement.NO_RANGE;
        }
        if (subjectA == null) {
            return Requirement.NO_SUBJECT;
        }
        if (subjectB == null) {
            return Requirement.NO_OPPONENT;
        }
        // Identity is compared before resolution, so two slots holding the same UUID report
        // SAME_SUBJECT even when that entity is not live.
        if (subjectA.equals(subjectB)) {
            return Requirement.SAME_SUBJECT;
        }
        return (subjectAResolved && subjectBResolved) ? Requirement.NONE : Requirement.SUBJECT_MISSING;
    }

    // ---- Pure mutation helpers (build the new value from the live edit + cursor) ----

    /**
     * "Set Start": move the start to the cursor, keep the end - at least one frame after it within
     * the timeline - growing/clamping the end as needed and never leaving a zero-length range.
     */
    static ShotRange setShotStart(CinematicShot edit, int cursorTick, int totalTicks) {
        // Negative totals count as an empty timeline. The (0, 0) result here is the only
        // zero-length range either Set helper returns.
        int total = Math.max(0, totalTicks);
        if (total == 0) {
            return new ShotRange(0, 0);
        }
        int start = clamp(cursorTick, 0, total);
        // Start may not sit on the timeline end, which leaves room for a one-tick range. Example:
        // total 100 and cursor 150 give start 99, end 100.
        start = Math.min(start, total - 1);
        // The old end is kept while it is still after the new start; otherwise it grows to start +
        // 1. Example: old end 30 and cursor 40 give (40, 41).
        int end = Math.max(edit.sourceEndTick, start + 1);
        if (end > total) {
            end = total;
        }
        if (end <= start) {
            start = Math.max(0, end - 1);
        }
        return new ShotRange(start, end);
    }

    /**
     * "Set End": move the end to the cursor, keep the start - at least one frame after the start
     * within the timeline - pulling the start back if the new end would otherwise precede it.
     */
    static ShotRange setShotEnd(CinematicShot edit, int cursorTick, int totalTicks) {
        int total = Math.max(0, totalTicks);
        if (total == 0) {
            return new ShotRange(0, 0);
        }
        // End is at least 1 so that the start below, at most end - 1, stays non-negative. Example:
        // cursor 0 gives (0, 1); old start 50 and cursor 20 give (19, 20).
        int end = Math.max(1, clamp(cursorTick, 0, total));
        int start = Math.min(Math.max(0, edit.sourceStartTick), end - 1);
        return new ShotRange(start, end);
    }

    /** The take's starting source tick, clamped to the timeline. */
    static int previewTick(CinematicShot edit, int totalTicks) {
        // The upper bound is total itself, so a start at or past the timeline end yields
        // totalTicks.
        return clamp(edit.sourceStartTick, 0, Math.max(0, totalTicks));
    }

    /**
     * The source-tick range a take's preview hands to the replay server, clamped to the timeline.
     * Empty for an empty timeline or a degenerate range, so the preview disables rather than
     * previewing the whole replay.
     */
    static java.util.Optional<PreviewRange> previewRange(CinematicShot edit, int totalTicks) {
        int total = Math.max(0, totalTicks);
        if (total <= 0) {
            return java.util.Optional.empty();
        }
        int start = clamp(edit.sourceStartTick, 0, total);
        // Example: start 90, end 130, total 100 gives 90..100. Start 120, end 150 clamps both to
        // 100 and yields empty.
        int end = clamp(edit.sourceEndTick, 0, total);
        if (end <= start) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(new PreviewRange(start, end));
    }

    /**
     * "Pin Selected": returns {@code selectedSubject}, or - when nothing is selected - leaves the
     * existing {@code currentSubject} untouched.
     */
    static UUID pinSubject(UUID currentSubject, UUID selectedSubject) {
        return selectedSubject == null ? currentSubject : selectedSubject;
    }

    /** "Clear": unpins the subject. */
    static UUID clearSubject() {
        return null;
    }

    /** Whether the Subject rig's gate passes. */
    static boolean canUseSubjectRig(UUID subject, boolean hasRange) {
        return !subjectRigGate(subject, hasRange).blocked();
    }

    /** Whether the Duel rig's gate passes, treating both subjects as resolved (checks subject identity only). */
    static boolean canUseDuelRig(UUID subjectA, UUID subjectB, boolean hasRange) {
        // Both resolution flags are forced true, so this never reports SUBJECT_MISSING. Use
        // duelRigGate with real flags when liveness matters.
        return !duelRigGate(subjectA, subjectB, hasRange, true, true).blocked();
    }

    /**
     * Builds the {@link CameraRigRequest} for a Two-Person Duel from both subjects' positions,
     * which must both be present. A null {@code trackNamePrefix} becomes an empty prefix.
     */
    static CameraRigRequest duelRequest(int startTick, int endTick,
                                        Vector3d subjectAPos, Vector3d subjectBPos,
                                        String trackNamePrefix) {
        // Fails fast, naming the parameter, before any request is built.
        Objects.requireNonNull(subjectAPos, "subjectAPos");
        Objects.requireNonNull(subjectBPos, "subjectBPos");
        return CameraRigRequest.duel(startTick, endTick, subjectAPos, subjectBPos,
                        DuelCameraFraming.defaults(), 10, 0.35, InterpolationType.SMOOTH)
                .withTrackNamePrefix(trackNamePrefix == null ? "" : trackNamePrefix);
    }

    /** Returns {@code true} when adding a manual camera point is permitted. */
    static boolean canAddCameraPoint(boolean hasCamera, boolean hasRange) {
        return !addCameraPointGate(hasCamera, hasRange).blocked();
    }

    /**
     * Director shortcuts, all with the command modifier held:
     * <ul>
     *   <li>I: Set Start; O: Set End.</li>
     *   <li>K: Add Camera Point; Enter or keypad Enter: Preview Take.</li>
     *   <li>D: Duplicate Take.</li>
     * </ul>
     * Shortcuts fire only while the Director window has focus and never while a text input is
     * active. The key-to-action mapping is pure so it is unit-testable.
     */
    static Shortcut shortcutForKey(int key, boolean modifierHeld, boolean hasDirectorFocus,
                                    boolean textInputActive) {
        // Focus and text-input state are checked before the modifier, so typing a chord into a
        // text field never triggers an action.
        if (!hasDirectorFocus || textInputActive) {
            return Shortcut.NONE;
        }
        if (!modifierHeld) {
            return Shortcut.NONE;
        }
        return switch (key) {
            case GLFW.GLFW_KEY_I -> Shortcut.SET_START;
            case GLFW.GLFW_KEY_O -> Shortcut.SET_END;
            case GLFW.GLFW_KEY_K -> Shortcut.ADD_CAMERA_POINT;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> Shortcut.PREVIEW_TAKE;
            case GLFW.GLFW_KEY_D -> Shortcut.DUPLICATE_TAKE;
            default -> Shortcut.NONE;
        };
    }

    private static int clamp(int value, int min, int max) {
        // Assumes min <= max. Every caller in this class passes a max of at least 0.
        return Math.max(min, Math.min(max, value));
    }
}
