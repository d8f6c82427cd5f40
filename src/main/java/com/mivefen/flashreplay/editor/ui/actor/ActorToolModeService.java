/*
 * Holds the actor editor's tool settings in one shared mutable instance. The settings are the
 * active tool, transform space, pivot mode, the target for edits, snap on/off with a step per
 * transform kind, and an optional single-axis constraint. Callers read and flip these through
 * getters, setters and two-way toggles. The axis constraint is tied to the tool: switching to a
 * non-transform tool or cancelling to SELECT clears it.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import org.jetbrains.annotations.Nullable;

public final class ActorToolModeService {

    public enum ToolMode { SELECT, SPAWN, BIND, TRANSLATE, ROTATE, SCALE }

    public static final ActorToolModeService INSTANCE = new ActorToolModeService();

    private ToolMode mode = ToolMode.SELECT;
    private TransformSpace space = TransformSpace.LOCAL;
    private WriteTarget writeTarget = WriteTarget.KEYFRAME;
    private boolean snapEnabled = true;
    private double translateSnap = 0.5;
    private double rotateSnap = 15.0;
    private double scaleSnap = 0.1;
    private @Nullable Axis constrainedAxis;
    private PivotMode pivotMode = PivotMode.PRIMARY;

    public ToolMode mode() { return mode; }

    /**
     * SELECT, SPAWN and BIND drop the axis constraint, while switching between TRANSLATE, ROTATE
     * and SCALE keeps it.
     */
    public void setMode(ToolMode m) {
        this.mode = m;
        if (m != ToolMode.TRANSLATE && m != ToolMode.ROTATE && m != ToolMode.SCALE) {
            constrainedAxis = null;
        }
    }

    public boolean isTransformTool() {
        return mode == ToolMode.TRANSLATE || mode == ToolMode.ROTATE || mode == ToolMode.SCALE;
    }

    public void cancelToSelect() {
        this.mode = ToolMode.SELECT;
        this.constrainedAxis = null;
    }

    public TransformSpace space() { return space; }

    public void setSpace(TransformSpace s) { this.space = s; }

    public void toggleSpace() {
        space = (space == TransformSpace.GLOBAL) ? TransformSpace.LOCAL : TransformSpace.GLOBAL;
    }

    public boolean isLocalSpace() { return space == TransformSpace.LOCAL; }

    public PivotMode pivotMode() { return pivotMode; }

    public void setPivotMode(PivotMode p) { this.pivotMode = p; }

    public void cyclePivotMode() {
        // Flips only between PRIMARY and CENTER; from CUSTOM it goes to PRIMARY. In this class,
        // CUSTOM is reachable only through setPivotMode.
        pivotMode = (pivotMode == PivotMode.PRIMARY) ? PivotMode.CENTER : PivotMode.PRIMARY;
    }

    public WriteTarget writeTarget() { return writeTarget; }

    public void setWriteTarget(WriteTarget t) { this.writeTarget = t; }

    public void toggleWriteTarget() {
        writeTarget = (writeTarget == WriteTarget.KEYFRAME) ? WriteTarget.STATIC : WriteTarget.KEYFRAME;
    }

    public boolean snapEnabled() { return snapEnabled; }

    public void setSnapEnabled(boolean v) { this.snapEnabled = v; }

    public void toggleSnap() { this.snapEnabled = !snapEnabled; }

    public double translateSnap() { return translateSnap; }

    /**
     * Steps are clamped to at least 1.0e-4, so an input of 0 or -2 is stored as 0.0001 rather than
     * as a zero or negative step. The same clamp applies to the rotate and scale setters.
     */
    public void setTranslateSnap(double v) { this.translateSnap = Math.max(1.0e-4, v); }

    public double rotateSnap() { return rotateSnap; }

    public void setRotateSnap(double v) { this.rotateSnap = Math.max(1.0e-4, v); }

    public double scaleSnap() { return scaleSnap; }

    public void setScaleSnap(double v) { this.scaleSnap = Math.max(1.0e-4, v); }

    public @Nullable Axis constrainedAxis() { return constrainedAxis; }

    public boolean isAxisConstrained(Axis a) { return constrainedAxis == a; }

    /**
     * Choosing the constrained axis again clears it, and choosing a different axis replaces it, so
     * at most one axis is ever constrained.
     */
    public void toggleAxis(Axis a) { constrainedAxis = (constrainedAxis == a) ? null : a; }

    public void clearAxisConstraint() { constrainedAxis = null; }

    /**
     * Actor keybinds are accepted only when ImGui wants neither keyboard capture nor text input,
     * which keeps typing in a widget from switching tools.
     */
    public boolean acceptsActorKeybind(boolean imguiWantsCaptureKeyboard, boolean imguiWantsTextInput) {
        return !imguiWantsCaptureKeyboard && !imguiWantsTextInput;
    }

    public enum TransformSpace { GLOBAL, LOCAL }

    public enum WriteTarget { KEYFRAME, STATIC }

    public enum Axis { X, Y, Z }

    public enum PivotMode {
        PRIMARY,
        CENTER,
        CUSTOM
    }
}
