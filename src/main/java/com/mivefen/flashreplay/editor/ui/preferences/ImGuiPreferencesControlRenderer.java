/*
 * Draws one preferences row per call and turns what the user did in that frame into edits on the
 * control's model. render picks a RenderPlan from the control kind and builds a ControlView from
 * the bound value and the editor. It passes the view to a Drawing, which returns exactly one
 * Interaction, then applies that through the editor and notifies the mutation coordinator only
 * when an edit is accepted. Text buffers persist per control id across frames, and a keybind
 * capture started in one frame stays pending until captureKeybindInput receives real input or it
 * is cancelled. Any RuntimeException is logged and replaced by an error row instead of
 * propagating.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.flashui.edit.FlashUiControlEditor;
import com.mivefen.flashreplay.flashui.keybind.FlashUiInputType;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeyModifiers;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeybindBinding;
import com.mivefen.flashreplay.flashui.model.FlashUiChoice;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiRange;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.resources.language.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a semantic {@link FlashUiControl} to the closest ImGui widget and returns an owned interaction received in the same frame.
 */
public final class ImGuiPreferencesControlRenderer {
    /**
     * One shared logger for every instance; render and captureKeybindInput use it to record
     * failures before drawing an error row.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/preferences");
    private final FlashUiControlEditor editor;
    private final PreferencesMutationCoordinator mutationCoordinator;
    private final Drawing drawing;
    /**
     * Keyed by control id and filled on the first TEXT or TEXT_AREA render, so the ImGui buffer
     * and its focus flag survive from frame to frame.
     */
    private final Map<String, TextState> textStates = new HashMap<>();
    /**
     * Control whose keybind capture is pending, or null when none is. It is compared by reference
     * with ==, so another control object with the same id does not count as capturing.
     */
    private FlashUiControl capturingKeybind;
    /**
     * Saved together with capturingKeybind so that a failure in captureKeybindInput can draw its
     * error row where the control was last rendered.
     */
    private RowGeometry capturingKeybindGeometry;

    /**
     * Uses the real ImGui-backed drawing.
     */
    public ImGuiPreferencesControlRenderer(FlashUiControlEditor editor, PreferencesMutationCoordinator mutationCoordinator) {
        this(editor, mutationCoordinator, new ImGuiDrawing());
    }

    /**
     * Package-private so another Drawing implementation can be injected; all three collaborators
     * are required and are fixed for the renderer's lifetime.
     */
    ImGuiPreferencesControlRenderer(FlashUiControlEditor editor, PreferencesMutationCoordinator mutationCoordinator,
            Drawing drawing) {
        this.editor = Objects.requireNonNull(editor, "editor");
        this.mutationCoordinator = Objects.requireNonNull(mutationCoordinator, "mutationCoordinator");
        this.drawing = Objects.requireNonNull(drawing, "drawing");
    }

    /** Selects one total renderer strategy for the control contract. */
    public static RenderPlan planFor(FlashUiControl control) {
        // Exhaustive switch over the control kind. It never yields UNSUPPORTED, which exists only
        // so the drawing and apply switches stay total.
        return switch (Objects.requireNonNull(control, "control").kind()) {
            case TOGGLE -> RenderPlan.TOGGLE;
            case SELECT -> RenderPlan.SELECT;
            case INT_SLIDER -> RenderPlan.INT_SLIDER;
            case FLOAT_SLIDER -> RenderPlan.FLOAT_SLIDER;
            case TEXT -> RenderPlan.TEXT;
            case TEXT_AREA -> RenderPlan.TEXT_AREA;
            case KEYBIND -> RenderPlan.KEYBIND;
            case ACTION -> RenderPlan.ACTION;
            case MESSAGE -> RenderPlan.MESSAGE;
            case CUSTOM -> RenderPlan.CUSTOM_FALLBACK;
        };
    }

    /**
     * Order matters: the view is built from the model first, then drawn, then the interaction is
     * applied. A failure at any step, including a missing binding or an editor exception, yields
     * mutated false and the control id as errorControlId.
     */
    public RenderOutcome render(FlashUiControl control, boolean disabled, RowGeometry geometry) {
        Objects.requireNonNull(control, "control");
        Objects.requireNonNull(geometry, "geometry");
        RenderPlan plan = planFor(control);
        try {
            ControlView view = createView(control, plan, disabled, geometry);
            // A Drawing that returns null ends up in the catch below as a NullPointerException, so
            // the row is replaced by its error display.
            Interaction interaction = Objects.requireNonNull(drawing.draw(plan, view), "drawing interaction");
            boolean mutated = applyInteraction(control, plan, view, interaction);
            // errorControlId is null on success and non-null only from the catch branch.
            return new RenderOutcome(plan, mutated, null);
        } catch (RuntimeException exception) {
            LOGGER.warn("Unable to render Preferences control: id={}, kind={}", control.id(), control.kind(), exception);
            drawing.drawError(control.id(), geometry, exception);
            return new RenderOutcome(plan, false, control.id());
        }
    }

    public boolean isCapturingKeybind() {
        return capturingKeybind != null;
    }

    /**
     * Returns true only if a capture was actually pending.
     */
    public boolean cancelKeybindCapture() {
        if (capturingKeybind == null) {
            return false;
        }
        clearKeybindCapture();
        return true;
    }

    /**
     * Applies the next real input event to the current capture.
     */
    public boolean captureKeybindInput(FlashUiInputType inputType, int value, FlashUiKeyModifiers modifiers) {
        // Both arguments are checked before the capture state is touched, so a null argument
        // leaves a pending capture in place.
        Objects.requireNonNull(inputType, "inputType");
        Objects.requireNonNull(modifiers, "modifiers");
        FlashUiControl control = capturingKeybind;
        // Read before clearKeybindCapture, which nulls both fields.
        RowGeometry geometry = capturingKeybindGeometry;
        if (control == null) {
            return false;
        }
        // Clearing happens before the editor call, so a capture is used up by one input even when
        // setKeybind rejects it or throws.
        clearKeybindCapture();
        try {
            if (!editor.setKeybind(control, inputType, value, modifiers)) {
                return false;
            }
            // The coordinator is told only after the editor accepted the new binding; a false from
            // setKeybind returns false with no notification.
            mutationCoordinator.afterMutation(control);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Unable to capture Preferences keybind: id={}", control.id(), exception);
            // The geometry is always set together with the control in applyKeybindInteraction, so
            // it is non-null whenever a capture was pending.
            drawing.drawError(control.id(), Objects.requireNonNull(geometry, "capture geometry"), exception);
            return false;
        }
    }

    private ControlView createView(FlashUiControl control, RenderPlan plan, boolean disabled, RowGeometry geometry) {
        // A row is interactive only when the caller did not disable it and the editor reports it
        // editable.
        boolean interactive = !disabled && editor.isEditable(control);
        // A control that stops being interactive loses its pending capture, so a later key press
        // cannot rebind it.
        if (!interactive && capturingKeybind == control) {
            clearKeybindCapture();
        }
        String displayValue = editor.displayValue(control);
        List<String> choices = List.of();
        // Stays -1 when no choice matches the bound value; drawSelect then shows an empty preview.
        int selectedIndex = -1;
        boolean toggleValue = false;
        double sliderPosition = 0.0;
        double sliderMin = 0.0;
        // Defaults for a control without a range, used so unitPosition always has bounds.
        double sliderMax = 1.0;
        String textValue = "";
        ImString textBuffer = null;
        boolean textActive = false;
        List<String> conflicts = List.of();
        switch (plan) {
            // Only Boolean.TRUE counts as on; null or any non-Boolean value is shown as off.
            case TOGGLE -> toggleValue = Boolean.TRUE.equals(readBoundValue(control));
            case SELECT, ACTION -> {
                Object value = readBoundValue(control);
                // ACTION shares the SELECT branch, so it also carries choice titles and the index
                // of the matching choice.
                choices = control.choices().stream().map(choice -> choice.title().getString()).toList();
                selectedIndex = selectedChoice(control.choices(), value);
            }
            case INT_SLIDER, FLOAT_SLIDER -> {
                Object value = readBoundValue(control);
                // A null or non-Number bound value throws, and render turns that into an error row
                // for this control.
                if (!(value instanceof Number number)) {
                    throw new IllegalStateException("Slider binding is not numeric: " + control.id());
                }
                FlashUiRange range = control.range();
                sliderMin = range == null ? 0.0 : range.min();
                sliderMax = range == null ? 1.0 : range.max();
                // Example: value 25 in range 10 to 60 gives (25 - 10) / 50 = 0.3.
                sliderPosition = unitPosition(number.doubleValue(), sliderMin, sliderMax);
            }
            case TEXT, TEXT_AREA -> {
                // A null bound value becomes the empty string, and any other object is shown
                // through String.valueOf.
                String boundText = String.valueOf(Objects.requireNonNullElse(readBoundValue(control), ""));
                TextState state = textStates.computeIfAbsent(control.id(), ignored -> new TextState(boundText));
                // While the field is focused, the buffer keeps what the user is typing. Otherwise
                // it is overwritten from the model each frame, so outside changes show up.
                if (!state.active) {
                    state.buffer.set(boundText);
                }
                textValue = state.buffer.get();
                textBuffer = state.buffer;
                textActive = state.active;
            }
            case KEYBIND -> {
                // No binding from the editor means no conflicts are listed.
                FlashUiKeybindBinding keybind = editor.keybind(control);
                if (keybind != null) {
                    List<String> labels = new ArrayList<>();
                    keybind.conflicts().forEach(conflict -> labels.add(conflict.getString()));
                    conflicts = List.copyOf(labels);
                }
            }
            default -> {
                // Message and fallback plans carry no value state.
            }
        }
        // capturingKeybind in the view uses the same reference check, so only the capturing row
        // shows the capture label.
        return new ControlView(control, geometry, displayValue, interactive, toggleValue, choices, selectedIndex, sliderPosition,
                sliderMin, sliderMax, textValue, textBuffer, textActive, conflicts, capturingKeybind == control);
    }

    private boolean applyInteraction(FlashUiControl control, RenderPlan plan, ControlView view, Interaction interaction) {
        // Text state is updated before the interactive check, so the buffer and focus flag follow
        // ImGui even for a disabled field.
        if (plan == RenderPlan.TEXT || plan == RenderPlan.TEXT_AREA) {
            updateTextState(control.id(), interaction);
        }
        if (!view.interactive()) {
            return false;
        }
        boolean mutated = switch (plan) {
            // For TOGGLE, drawToggle reports Activate when the user picks the other state, so the
            // toggle flips through editor.activate and not through a set call.
            case TOGGLE, ACTION -> interaction == Activate.INSTANCE && editor.activate(control);
            // The index is bounds-checked against the control's choices, because the drawing could
            // report an index the model does not have.
            case SELECT -> interaction instanceof SelectChoice select && select.index() >= 0
                    && select.index() < control.choices().size()
                    && selectChoice(control, view.selectedIndex(), select.index());
            case INT_SLIDER, FLOAT_SLIDER -> interaction instanceof SetSliderPosition slider
                    && editor.setSliderPosition(control, slider.unitPosition());
            // Only edits that ImGui reported as changed reach the editor, so each changing
            // keystroke calls setText once.
            case TEXT, TEXT_AREA -> interaction instanceof TextEdit text && text.changed() && editor.setText(control, text.value());
            case KEYBIND -> applyKeybindInteraction(control, view, interaction);
            // None of these plans can change the model.
            case MESSAGE, CUSTOM_FALLBACK, UNSUPPORTED -> false;
        };
        // The coordinator is notified once per accepted edit, after the editor applied it.
        if (mutated) {
            mutationCoordinator.afterMutation(control);
        }
        return mutated;
    }

    /**
     * Moves by relative steps through editor.adjust. Example: current index 1, requested 3, calls
     * adjust with 2. Requesting the current index returns false without calling the editor.
     */
    private boolean selectChoice(FlashUiControl control, int currentIndex, int selectedIndex) {
        if (currentIndex >= 0) {
            return currentIndex != selectedIndex && editor.adjust(control, selectedIndex - currentIndex, false);
        }
        // Without a current choice, step once onto the choice list before moving to the requested index.
        if (!editor.adjust(control, 1, false)) {
            return false;
        }
        // Example with no current choice and requested index 2: adjust by 1, then by 2. For index
        // 0 the single step is taken as enough.
        return selectedIndex == 0 || editor.adjust(control, selectedIndex, false);
    }

    /**
     * BeginKeybindCapture only records the control and its geometry and returns false, because the
     * model changes later in captureKeybindInput. UnbindKeybind first drops a pending capture for
     * the same control, so it cannot rebind right after.
     */
    private boolean applyKeybindInteraction(FlashUiControl control, ControlView view, Interaction interaction) {
        if (interaction == BeginKeybindCapture.INSTANCE) {
            capturingKeybind = control;
            capturingKeybindGeometry = view.geometry();
            return false;
        }
        if (interaction == UnbindKeybind.INSTANCE) {
            if (capturingKeybind == control) {
                clearKeybindCapture();
            }
            return editor.unbindKeybind(control);
        }
        // Any other interaction on a keybind row is ignored.
        return false;
    }

    private void clearKeybindCapture() {
        capturingKeybind = null;
        capturingKeybindGeometry = null;
    }

    private void updateTextState(String controlId, Interaction interaction) {
        // Ignores any other interaction type, and a TextEdit for an id with no stored state.
        if (interaction instanceof TextEdit text) {
            TextState state = textStates.get(controlId);
            if (state != null) {
                state.buffer.set(text.value());
                state.active = text.active();
            }
            return;
        }
    }

    private static Object readBoundValue(FlashUiControl control) {
        // Every plan that reads a value needs a binding, so its absence is an error that render
        // reports, not an empty value.
        if (control.binding() == null) {
            throw new IllegalStateException("Missing binding for control: " + control.id());
        }
        return control.binding().get();
    }

    /**
     * Returns the first choice whose value equals the bound value, using Objects.equals. A null
     * value matches a choice whose value is null, and with duplicate values the earliest wins.
     */
    private static int selectedChoice(List<FlashUiChoice> choices, Object value) {
        for (int index = 0; index < choices.size(); index++) {
            if (Objects.equals(choices.get(index).value(), value)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * An empty or inverted range gives 0. Values outside it are clamped; example: 150 in range 0
     * to 100 gives 1.0 and -5 gives 0.0.
     */
    private static double unitPosition(double value, double min, double max) {
        if (max <= min) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
    }

    /**
     * Widget strategy for one row; planFor never yields UNSUPPORTED.
     */
    public enum RenderPlan {
        TOGGLE,
        SELECT,
        INT_SLIDER,
        FLOAT_SLIDER,
        TEXT,
        TEXT_AREA,
        KEYBIND,
        ACTION,
        MESSAGE,
        CUSTOM_FALLBACK,
        UNSUPPORTED
    }

    /** Complete local-origin geometry. All fields are finite, sizes and scale are positive, and controlX/controlWidth are contained. */
    public record RowGeometry(float x, float y, float width, float height, float controlX, float controlWidth, float scale) {
        /**
         * Shorthand for an unscaled row with scale 1.
         */
        public RowGeometry(float x, float y, float width, float height, float controlX, float controlWidth) {
            this(x, y, width, height, controlX, controlWidth, 1.0F);
        }

        /**
         * Rejects bad geometry at construction, so drawing code can divide and clamp without
         * checks. Example: x 0 and width 400 with controlX 250 and controlWidth 160 fails because
         * 410 exceeds 400.
         */
        public RowGeometry {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(width) || !Float.isFinite(height)
                    || !Float.isFinite(controlX) || !Float.isFinite(controlWidth) || width <= 0.0F || height <= 0.0F
                    || controlWidth <= 0.0F || !Float.isFinite(scale) || scale <= 0.0F
                    || controlX < x || controlX + controlWidth > x + width) {
                throw new IllegalArgumentException("Control lane must be finite, positive, and contained in row");
            }
        }

        /**
         * Right edge of the row in the same local coordinates as x.
         */
        public float right() {
            return x + width;
        }

        /**
         * Bottom edge of the row; the drawing moves the cursor here after each row.
         */
        public float bottom() {
            return y + height;
        }
    }

    /** A plan describes the chosen widget; mutated is true only when the owned model accepted a user edit. */
    public record RenderOutcome(RenderPlan plan, boolean mutated, String errorControlId) {
    }

    /** Immutable per-frame adapter-private view consumed by a drawing implementation. */
    record ControlView(
            FlashUiControl control,
            RowGeometry geometry,
            String displayValue,
            boolean interactive,
            boolean toggleValue,
            List<String> choices,
            int selectedIndex,
            double sliderPosition,
            double sliderMin,
            double sliderMax,
            String textValue,
            ImString textBuffer,
            boolean textActive,
            List<String> conflicts,
            boolean capturingKeybind) {
        /**
         * textBuffer is stored by reference, so it is the persistent ImString from TextState and
         * ImGui writes into it. It may be null for non-text plans.
         */
        ControlView {
            Objects.requireNonNull(control, "control");
            Objects.requireNonNull(geometry, "geometry");
            Objects.requireNonNull(displayValue, "displayValue");
            // List.copyOf makes the lists unmodifiable and rejects null lists or null elements.
            choices = List.copyOf(choices);
            Objects.requireNonNull(textValue, "textValue");
            conflicts = List.copyOf(conflicts);
        }
    }

    /** Same-frame ImGui effect. */
    sealed interface Interaction permits NoInteraction, Activate, SelectChoice, SetSliderPosition, TextEdit,
            BeginKeybindCapture, UnbindKeybind {
    }

    /**
     * Returned when nothing in the row was used this frame.
     */
    enum NoInteraction implements Interaction { INSTANCE }

    enum Activate implements Interaction { INSTANCE }

    record SelectChoice(int index) implements Interaction {
    }

    /**
     * Rejects NaN and infinities; drawSlider only builds positions it has already clamped to 0..1.
     */
    record SetSliderPosition(double unitPosition) implements Interaction {
        SetSliderPosition {
            if (!Double.isFinite(unitPosition)) {
                throw new IllegalArgumentException("Slider position must be finite");
            }
        }
    }

    /**
     * changed says whether ImGui altered the buffer this frame; active says whether the field
     * still has focus after drawing.
     */
    record TextEdit(String value, boolean changed, boolean active) implements Interaction {
        TextEdit {
            Objects.requireNonNull(value, "value");
        }
    }

    enum BeginKeybindCapture implements Interaction { INSTANCE }

    enum UnbindKeybind implements Interaction { INSTANCE }

    /**
     * draw must return a non-null Interaction; drawError is drawn in place of the row after a
     * failure.
     */
    interface Drawing {
        Interaction draw(RenderPlan plan, ControlView view);

        void drawError(String stableControlId, RowGeometry geometry, RuntimeException exception);
    }

    /**
     * Per-control text input state: the ImGui buffer and whether the field had focus in the last
     * frame.
     */
    private static final class TextState {
        private final ImString buffer;
        private boolean active;

        private TextState(String value) {
            // Resizable so edits are not cut off by a fixed buffer capacity.
            this.buffer = ImGuiHelper.createResizableImString(value);
        }
    }

    /**
     * Layout constants are unscaled sizes and are multiplied by the row's scale where used.
     */
    private static final class ImGuiDrawing implements Drawing {
        private static final float ROW_SIDE_PADDING = 32.0F;
        private static final float ICON_TILE = 52.0F;
        private static final float ICON_TEXT_GAP = 28.0F;
        private static final float ROW_PADDING = 14.0F;
        private static final float CONTROL_HEIGHT = 46.0F;
        private static final float CONTROL_GAP = 8.0F;
        private static final float UNBIND_WIDTH = 38.0F;

        @Override
        public Interaction draw(RenderPlan plan, ControlView view) {
            // The control id scopes fixed widget ids such as ##select or ##toggle, so rows with
            // the same widget kind do not clash.
            ImGui.pushID(view.control().id());
            boolean disabledScope = false;
            try {
                drawRowText(view);
                RowGeometry geometry = view.geometry();
                float scale = geometry.scale();
                float rowPadding = ROW_PADDING * scale;
                // Example at scale 1: an 80-high row gives min(46, 80 - 28) = 46, and a 60-high
                // row gives 32. The result is never below 1.
                float controlHeight = Math.min(CONTROL_HEIGHT * scale, Math.max(1.0F, geometry.height() - rowPadding * 2.0F));
                // Text areas start at the top padding so they can use the full height. Other
                // widgets are centered; an 80-high row with a 46-high control puts it 17 below y.
                float controlY = plan == RenderPlan.TEXT_AREA
                        ? geometry.y() + rowPadding
                        : geometry.y() + Math.max(0.0F, (geometry.height() - controlHeight) * 0.5F);
                ImGui.setCursorPos(geometry.controlX(), controlY);
                // The flag records whether beginDisabled ran, so the finally block calls
                // endDisabled only for a scope that was opened.
                if (!view.interactive()) {
                    ImGui.beginDisabled();
                    disabledScope = true;
                }
                Interaction drawn = switch (plan) {
                    case TOGGLE -> drawToggle(view);
                    case SELECT -> drawSelect(view);
                    case INT_SLIDER, FLOAT_SLIDER -> drawSlider(view);
                    case TEXT -> drawText(view, false, controlHeight);
                    case TEXT_AREA -> drawText(view, true, Math.max(controlHeight, geometry.height() - rowPadding * 2.0F));
                    case KEYBIND -> drawKeybind(view, controlHeight);
                    case ACTION -> drawAction(view, controlHeight);
                    case MESSAGE -> drawMessage();
                    case CUSTOM_FALLBACK, UNSUPPORTED -> drawCustomFallback();
                };
                drawSeparator(geometry);
                // Moves the cursor to the row's bottom so the next row starts below this one
                // whatever the widget's height.
                ImGui.setCursorPosY(geometry.bottom());
                return drawn;
            } finally {
                // Nested so popID runs even if endDisabled throws, keeping the ID stack balanced.
                try {
                    if (disabledScope) {
                        ImGui.endDisabled();
                    }
                } finally {
                    ImGui.popID();
                }
            }
        }

        @Override
        public void drawError(String stableControlId, RowGeometry geometry, RuntimeException exception) {
            // The suffix keeps the error row's ids apart from the normal row's ids for the same
            // control.
            ImGui.pushID(stableControlId + "##error");
            try {
                // Offsets use the unscaled ROW_PADDING, unlike draw.
                ImGui.setCursorPos(geometry.x() + ROW_PADDING, geometry.y() + ROW_PADDING);
                ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get(
                        "flashreplay.preferences.error.control", stableControlId, exception.getClass().getSimpleName()));
                drawSeparator(geometry);
                ImGui.setCursorPosY(geometry.bottom());
            } finally {
                ImGui.popID();
            }
        }

        private static Interaction drawToggle(ControlView view) {
            int selected = drawBooleanSelector(view);
            // Reports Activate only when the user picks the other state than the current one;
            // picking the shown state again does nothing.
            return selected != (view.toggleValue() ? 1 : 0) ? Activate.INSTANCE : NoInteraction.INSTANCE;
        }

        private static Interaction drawSelect(ControlView view) {
            String[] options = view.choices().toArray(String[]::new);
            int selected = drawSelector("##select", options, view.selectedIndex(), view);
            // A choice differing from the shown one is reported, including a pick made while no
            // choice matched (index -1).
            return selected != view.selectedIndex() ? new SelectChoice(selected) : NoInteraction.INSTANCE;
        }

        private static int drawBooleanSelector(ControlView view) {
            return drawSelector("##toggle", new String[] {
                    I18n.get("flashreplay.preferences.state.off"),
                    I18n.get("flashreplay.preferences.state.on")
            }, view.toggleValue() ? 1 : 0, view);
        }

        /**
         * Custom combo box: an invisible button with hand-drawn frame, preview and chevron that
         * opens a popup list. Returns the index picked in the popup this frame, or the passed
         * index when nothing was picked.
         */
        private static int drawSelector(String id, String[] options, int selected, ControlView view) {
            RowGeometry geometry = view.geometry();
            float scale = geometry.scale();
            float width = geometry.controlWidth();
            float height = Math.min(CONTROL_HEIGHT * scale, Math.max(1.0F, geometry.height() - ROW_PADDING * scale * 2.0F));
            float originX = ImGui.getCursorScreenPosX();
            float originY = ImGui.getCursorScreenPosY();
            float rounding = 6.0F * scale;
            float padding = ROW_PADDING * scale;
            boolean clicked = ImGui.invisibleButton(id, width, height);
            boolean hovered = ImGui.isItemHovered();
            String popupId = id + "_popup";
            // Read before this frame's openPopup call; it only sets the accent border.
            boolean open = ImGui.isPopupOpen(popupId);
            ImDrawList drawList = ImGui.getWindowDrawList();
            drawList.addRectFilled(originX, originY, originX + width, originY + height,
                    hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.FRAME_BG, rounding);
            drawList.addRect(originX, originY, originX + width, originY + height,
                    open ? ReplayUIPalette.ACCENT : ReplayUIPalette.BORDER, rounding);
            // An out-of-range index such as -1 shows an empty preview.
            String preview = selected >= 0 && selected < options.length ? options[selected] : "";
            float textY = originY + (height - ImGui.getTextLineHeight()) * 0.5F;
            // Clips the preview one control height short of the right edge to leave room for the
            // chevron. Example: width 200, height 46, padding 14 clips text from 14 to 154.
            drawList.pushClipRect(originX + padding, originY,
                    originX + width - height, originY + height, true);
            drawList.addText(originX + padding, textY, ReplayUIPalette.TEXT_PRIMARY, preview);
            drawList.popClipRect();
            float chevronX = originX + width - 18.0F * scale;
            float chevronY = originY + height * 0.5F;
            drawList.addTriangleFilled(chevronX - 5.0F * scale, chevronY - 3.0F * scale,
                    chevronX + 5.0F * scale, chevronY - 3.0F * scale,
                    chevronX, chevronY + 3.0F * scale, ReplayUIPalette.TEXT_MUTED);
            if (clicked) {
                ImGui.openPopup(popupId);
            }
            // ImGuiCond.Appearing applies position and size only when the popup opens, placing it
            // just below the box.
            ImGui.setNextWindowPos(originX, originY + height, ImGuiCond.Appearing);
            // One box height per option, at least one row; three options at height 46 give 138.
            ImGui.setNextWindowSize(width, Math.max(height, options.length * height), ImGuiCond.Appearing);
            int result = selected;
            if (ImGui.beginPopup(popupId)) {
                ImDrawList popupDrawList = ImGui.getWindowDrawList();
                for (int index = 0; index < options.length; index++) {
                    float itemX = ImGui.getCursorScreenPosX();
                    float itemY = ImGui.getCursorScreenPosY();
                    // Appending ##index keeps item ids unique even when two options share a label.
                    boolean choose = ImGui.invisibleButton(options[index] + "##" + index, width, height);
                    boolean itemHovered = ImGui.isItemHovered();
                    // The current choice stays tinted with the accent; other items are tinted only
                    // while hovered.
                    if (index == selected || itemHovered) {
                        popupDrawList.addRectFilled(itemX, itemY, itemX + width, itemY + height,
                                index == selected ? ReplayUIPalette.withAlpha(ReplayUIPalette.ACCENT, 40)
                                        : ReplayUIPalette.FRAME_BG_HOVERED, rounding);
                    }
                    popupDrawList.addText(itemX + padding, itemY + (height - ImGui.getTextLineHeight()) * 0.5F,
                            ReplayUIPalette.TEXT_PRIMARY, options[index]);
                    if (choose) {
                        result = index;
                        ImGui.closeCurrentPopup();
                    }
                }
                ImGui.endPopup();
            }
            return result;
        }

        /**
         * Hand-drawn slider: the track takes the control width minus the value label area.
         * Example: controlWidth 300 at scale 1 gives a 224-wide track.
         */
        private static Interaction drawSlider(ControlView view) {
            RowGeometry geometry = view.geometry();
            float scale = geometry.scale();
            float width = geometry.controlWidth();
            float valueWidth = 64.0F * scale;
            float gap = 12.0F * scale;
            float trackWidth = Math.max(1.0F, width - valueWidth - gap);
            float hitHeight = Math.max(18.0F * scale, ImGui.getTextLineHeight());
            float originX = ImGui.getCursorScreenPosX();
            float originY = ImGui.getCursorScreenPosY();
            boolean clicked = ImGui.invisibleButton("##slider", trackWidth, hitHeight);
            // Dragging counts only on interactive rows; a disabled row still draws at its model
            // position.
            boolean active = view.interactive() && ImGui.isItemActive();
            double position = view.sliderPosition();
            boolean changed = false;
            // Position comes from the mouse x along the track. Example: origin 100, mouse 156,
            // track 224 gives 0.25. A track clamped to width 1 ignores input.
            if ((active || (view.interactive() && clicked)) && trackWidth > 1.0F) {
                position = Math.max(0.0, Math.min(1.0, (ImGui.getMousePosX() - originX) / trackWidth));
                // The tolerance stops an unchanged or nearly unchanged position from being
                // reported as an edit every frame while held.
                changed = Math.abs(position - view.sliderPosition()) > 0.000001;
            }
            ImDrawList drawList = ImGui.getWindowDrawList();
            float centerY = originY + hitHeight * 0.5F;
            float trackHeight = Math.max(2.0F, 4.0F * scale);
            float handleRadius = Math.max(4.0F, 7.0F * scale);
            // Drawn at the new position, so the handle follows the mouse in the same frame before
            // the model is updated.
            float handleX = originX + (float) position * trackWidth;
            drawList.addRectFilled(originX, centerY - trackHeight * 0.5F, originX + trackWidth, centerY + trackHeight * 0.5F,
                    ReplayUIPalette.withAlpha(ReplayUIPalette.TEXT_DISABLED, 88), trackHeight * 0.5F);
            drawList.addRectFilled(originX, centerY - trackHeight * 0.5F, handleX, centerY + trackHeight * 0.5F,
                    ReplayUIPalette.ACCENT, trackHeight * 0.5F);
            drawList.addCircleFilled(handleX, centerY, handleRadius, 0xFFFFFFFF);
            drawList.addCircle(handleX, centerY, handleRadius, ReplayUIPalette.BORDER);
            String displayValue = view.displayValue();
            // Right-aligns the value text inside the 64-wide label area; text wider than that
            // starts right after the gap.
            float textX = originX + trackWidth + gap
                    + Math.max(0.0F, valueWidth - ImGui.calcTextSizeX(displayValue));
            drawList.addText(textX, originY + (hitHeight - ImGui.getTextLineHeight()) * 0.5F,
                    ReplayUIPalette.TEXT_PRIMARY, displayValue);
            // Only a real move produces an interaction.
            return changed ? new SetSliderPosition(position) : NoInteraction.INSTANCE;
        }

        private static Interaction drawText(ControlView view, boolean multiline, float height) {
            ImString buffer = Objects.requireNonNull(view.textBuffer(), "textBuffer");
            float scale = view.geometry().scale();
            ImGui.setNextItemWidth(view.geometry().controlWidth());
            // Single-line padding centers the font in the control height; example: height 46 and
            // font size 18 give 14. Multiline uses a fixed 10 times scale.
            float verticalPadding = multiline
                    ? 10.0F * scale
                    : Math.max(0.0F, (height - ImGui.getFontSize()) * 0.5F);
            ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, 12.0F * scale, verticalPadding);
            ImGui.pushStyleVar(ImGuiStyleVar.FrameRounding, 6.0F * scale);
            ImGui.pushStyleVar(ImGuiStyleVar.FrameBorderSize, Math.max(1.0F, scale));
            ImGui.pushStyleColor(ImGuiCol.FrameBg, ReplayUIPalette.FRAME_BG);
            ImGui.pushStyleColor(ImGuiCol.FrameBgHovered, ReplayUIPalette.FRAME_BG_HOVERED);
            ImGui.pushStyleColor(ImGuiCol.FrameBgActive, ReplayUIPalette.FRAME_BG_ACTIVE);
            ImGui.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
            boolean changed;
            try {
                changed = multiline
                        ? ImGui.inputTextMultiline("##text_area", buffer, view.geometry().controlWidth(), height)
                        : ImGui.inputText("##text", buffer);
            } finally {
                // Pops exactly the four colors and three style vars pushed above, in finally so
                // the style stack stays balanced if the input call throws.
                ImGui.popStyleColor(4);
                ImGui.popStyleVar(3);
            }
            // isItemActive refers to the input just drawn, so active tells the next frame not to
            // overwrite the buffer from the model.
            return new TextEdit(buffer.get(), changed, ImGui.isItemActive());
        }

        private static Interaction drawKeybind(ControlView view, float height) {
            // The capture button gets what remains after the unbind button and gap. Example:
            // controlWidth 200 at scale 1 gives 200 - 38 - 8 = 154.
            float bindingWidth = Math.max(1.0F, view.geometry().controlWidth() - UNBIND_WIDTH * view.geometry().scale() - CONTROL_GAP * view.geometry().scale());
            String bindingLabel = view.capturingKeybind()
                    ? I18n.get("flashreplay.preferences.keybind.capture")
                    : view.displayValue();
            boolean capture = ReplayUIButtons.secondaryButton(bindingLabel + "##capture", bindingWidth, height);
            ImGui.sameLine(0.0F, CONTROL_GAP * view.geometry().scale());
            boolean unbind = ReplayUIButtons.secondaryButton("X##unbind", UNBIND_WIDTH * view.geometry().scale(), height);
            // Conflict text sits one line above the row bottom, under the buttons.
            if (!view.conflicts().isEmpty()) {
                ImGui.setCursorPos(view.geometry().controlX(),
                        view.geometry().bottom() - Math.max(1.0F, ImGui.getTextLineHeight()));
                ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get(
                        "flashreplay.preferences.keybind.conflict", String.join(", ", view.conflicts())));
            }
            // If both buttons fire in one frame, unbinding wins over starting a capture.
            if (unbind) {
                return UnbindKeybind.INSTANCE;
            }
            return capture ? BeginKeybindCapture.INSTANCE : NoInteraction.INSTANCE;
        }

        private static Interaction drawAction(ControlView view, float height) {
            // An empty display value falls back to the control title as the button label.
            String label = view.displayValue().isEmpty() ? view.control().title().getString() : view.displayValue();
            return ReplayUIButtons.primaryButton(label + "##action", view.geometry().controlWidth(), height)
                    ? Activate.INSTANCE
                    : NoInteraction.INSTANCE;
        }

        /**
         * Draws nothing in the control lane; the row's title and description are drawn for every
         * plan.
         */
        private static Interaction drawMessage() {
            return NoInteraction.INSTANCE;
        }

        private static Interaction drawCustomFallback() {
            ImGui.textDisabled(I18n.get("flashreplay.preferences.control.unsupported"));
            return NoInteraction.INSTANCE;
        }

        /**
         * The draw list takes screen coordinates, so local row geometry is shifted by the window
         * position minus scroll.
         */
        private static void drawRowText(ControlView view) {
            RowGeometry geometry = view.geometry();
            float windowX = ImGui.getWindowPosX();
            float windowY = ImGui.getWindowPosY();
            float rowX = windowX + geometry.x() - ImGui.getScrollX();
            float rowY = windowY + geometry.y() - ImGui.getScrollY();
            float scale = geometry.scale();
            float tileX = rowX + ROW_SIDE_PADDING * scale;
            // Tile size is capped by row height; example: an 80-high row at scale 1 gives min(52,
            // 68) = 52, centered vertically.
            float tileSize = Math.min(ICON_TILE * scale, geometry.height() - 12.0F * scale);
            float tileY = rowY + Math.max(0.0F, (geometry.height() - tileSize) * 0.5F);
            float textX = tileX + tileSize + ICON_TEXT_GAP * scale;
            // Text stops 14 times scale before the control lane starts.
            float textRight = windowX + geometry.controlX() - ImGui.getScrollX() - 14.0F * scale;
            float rowBottom = windowY + geometry.bottom() - ImGui.getScrollY();
            ImDrawList drawList = ImGui.getWindowDrawList();
            // Keeps a long title or description out of the adjacent control lane.
            drawList.pushClipRect(rowX, rowY, textRight, rowBottom, true);
            try {
                String icon = ImGuiHelper.iconOrEmpty(PreferencesIconGlyphs.resolve(view.control().icon()));
                // Font sizes come from PreferencesTypography, combining the row scale with the
                // global UI scale.
                int iconPixels = PreferencesTypography.pixels(PreferencesTypography.Role.ROW_ICON, scale, ReplayUI.getUiScale());
                int titlePixels = PreferencesTypography.pixels(PreferencesTypography.Role.ROW_TITLE, scale, ReplayUI.getUiScale());
                int descriptionPixels = PreferencesTypography.pixels(PreferencesTypography.Role.ROW_DESCRIPTION, scale, ReplayUI.getUiScale());
                drawIconTile(drawList, icon, tileX, tileY, tileSize, scale, iconPixels);
                // The title and description block is centered in the row, but never starts closer
                // than 6 times scale to the top.
                float textBlockHeight = view.control().description() == null
                        ? titlePixels
                        : titlePixels + 8.0F * scale + descriptionPixels;
                float titleY = rowY + Math.max(6.0F * scale, (geometry.height() - textBlockHeight) * 0.5F);
                drawList.addText(ImGui.getFont(), titlePixels, textX, titleY, ReplayUIPalette.TEXT_PRIMARY, view.control().title().getString());
                if (view.control().description() != null) {
                    drawList.addText(ImGui.getFont(), descriptionPixels, textX, titleY + titlePixels + 8.0F * scale,
                            ReplayUIPalette.TEXT_DISABLED, view.control().description().getString());
                }
            } finally {
                drawList.popClipRect();
            }
        }

        private static void drawIconTile(ImDrawList drawList, String icon, float x, float y, float size, float scale, int iconPixels) {
            // Rounded frame; the tile is drawn even when no icon glyph resolves.
            drawList.addRectFilled(x, y, x + size, y + size, ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 240), 8.0F * scale);
            drawList.addRect(x, y, x + size, y + size, ReplayUIPalette.BORDER, 8.0F * scale);
            // Without an icon glyph the tile stays empty.
            if (!icon.isEmpty()) {
                // Measures the glyph at the icon size so it can be centered horizontally in the
                // tile.
                float iconWidth = ImGui.getFont().calcTextSizeAX(iconPixels, Float.MAX_VALUE, -1.0F, icon);
                drawList.addText(ImGui.getFont(), iconPixels, x + Math.max(0.0F, (size - iconWidth) * 0.5F),
                        y + Math.max(0.0F, (size - iconPixels) * 0.5F), ReplayUIPalette.TEXT_PRIMARY, icon);
            }
        }

        /**
         * Divider along the row's bottom edge across its full width, converted to screen
         * coordinates like the row text.
         */
        private static void drawSeparator(RowGeometry geometry) {
            float windowX = ImGui.getWindowPosX();
            float windowY = ImGui.getWindowPosY();
            float scrollX = ImGui.getScrollX();
            float scrollY = ImGui.getScrollY();
            ImGui.getWindowDrawList().addLine(windowX + geometry.x() - scrollX, windowY + geometry.bottom() - scrollY,
                    windowX + geometry.right() - scrollX, windowY + geometry.bottom() - scrollY, ReplayUIPalette.DIVIDER);
        }
    }
}
