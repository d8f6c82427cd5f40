/*
 * Turns each laid-out control row into the vanilla widgets that edit it, placed in a lane at the
 * right of the row. All value reads and writes go through the shared editor. Button handlers run
 * the rebuild callback after a change so the widgets are rebuilt with current labels, while text
 * fields write on every keystroke without rebuilding. Keybind capture state is kept outside: the
 * factory only asks whether a control is being captured and reports the clicks that start capture.
 * A runtime failure while building a row is logged and replaced by a disabled placeholder button.
 */
package com.mivefen.flashreplay.flashui.screen;

import com.mivefen.flashreplay.flashui.edit.FlashUiControlEditor;
import com.mivefen.flashreplay.flashui.layout.FlashUiControlLayout;
import com.mivefen.flashreplay.flashui.layout.FlashUiRect;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiControlKind;
import com.mivefen.flashreplay.flashui.theme.FlashUiDensity;
import com.mivefen.flashreplay.flashui.theme.FlashUiTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates vanilla widgets for FlashUI layout rows.
 */
final class FlashUiControlWidgetFactory {
    private static final int ROW_TEXT_WIDGET_GAP = 6;
    /**
     * Inset of the borderless text field inside its 20-pixel widget slot, on each side.
     */
    private static final int TEXT_FIELD_PADDING_X = 6;
    private static final int TEXT_FIELD_PADDING_Y = 6;
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/flashui");

    private final Font font;
    private final FlashUiControlEditor editor;
    /**
     * Run after a successful change so the widgets are rebuilt with current labels.
     */
    private final Runnable rebuildWidgets;
    /**
     * Read on each stepper click and passed to the editor's adjust call.
     */
    private final BooleanSupplier fineAdjustment;
    private final Consumer<FlashUiControl> beginKeybindCapture;
    private final Predicate<FlashUiControl> isCapturingKeybind;
    private final FlashUiTheme theme;

    FlashUiControlWidgetFactory(
            final Font font,
            final FlashUiControlEditor editor,
            final Runnable rebuildWidgets,
            final BooleanSupplier fineAdjustment) {
        // Defaults to the compact professional dark theme, a keybind hook that does nothing, and a
        // capture check that always returns false.
        this(font, editor, rebuildWidgets, fineAdjustment, FlashUiTheme.professionalDark(FlashUiDensity.COMPACT), ignored -> { }, ignored -> false);
    }

    FlashUiControlWidgetFactory(
            final Font font,
            final FlashUiControlEditor editor,
            final Runnable rebuildWidgets,
            final BooleanSupplier fineAdjustment,
            final Consumer<FlashUiControl> beginKeybindCapture,
            final Predicate<FlashUiControl> isCapturingKeybind) {
        // Same default theme, but with keybind hooks supplied by the caller.
        this(font, editor, rebuildWidgets, fineAdjustment, FlashUiTheme.professionalDark(FlashUiDensity.COMPACT), beginKeybindCapture, isCapturingKeybind);
    }

    FlashUiControlWidgetFactory(
            final Font font,
            final FlashUiControlEditor editor,
            final Runnable rebuildWidgets,
            final BooleanSupplier fineAdjustment,
            final FlashUiTheme theme,
            final Consumer<FlashUiControl> beginKeybindCapture,
            final Predicate<FlashUiControl> isCapturingKeybind) {
        this.font = font;
        this.editor = editor;
        this.rebuildWidgets = rebuildWidgets;
        this.fineAdjustment = fineAdjustment;
        this.beginKeybindCapture = beginKeybindCapture;
        this.isCapturingKeybind = isCapturingKeybind;
        this.theme = theme;
    }

    List<AbstractWidget> createWidgets(final FlashUiControlLayout row) {
        try {
            return this.createWidgetsUnchecked(row);
        } catch (final RuntimeException exception) {
            // Keep the screen alive and show the faulty row as a disabled button instead.
            LOGGER.warn(
                    "Unable to create FlashUI control widget: id={}, kind={}",
                    row.control().id(),
                    row.control().kind(),
                    exception);
            // The placeholder uses the same lane geometry as a normal row, so the row stays
            // aligned.
            return List.of(this.fallbackButton(row, exception));
        }
    }

    private List<AbstractWidget> createWidgetsUnchecked(final FlashUiControlLayout row) {
        final FlashUiControl control = row.control();
        // Rows the editor treats as uneditable get no widgets at all, not even a revert button.
        if (!this.editor.isEditable(control)) {
            return List.of();
        }

        final FlashUiRect rect = row.rowRect();
        // Controls sit in a right-hand lane of clamped width.
        int laneWidth = widgetLaneWidth(rect);
        int x = widgetLaneStartX(rect);
        // Centres a 20-pixel widget vertically but keeps at least 2 pixels from the top: a row
        // height of 30 gives 5, and a height of 20 gives max(2, 0) = 2.
        final int y = rect.y() + Math.max(2, (rect.height() - 20) / 2);
        final List<AbstractWidget> widgets = new ArrayList<>(4);
        if (this.editor.isChangedFromOpened(control)) {
            // Rows changed since opening get a revert button ahead of the control.
            final int revertWidth = 20;
            widgets.add(this.revertButton(control, x, y, revertWidth));
            x += revertWidth + 3;
            // The lane shrinks by the button plus a 3-pixel gap but never below 20; a 100-wide
            // lane becomes 77.
            laneWidth = Math.max(20, laneWidth - revertWidth - 3);
        }
        // The switch must cover every kind. ACTION rows get a button only when they have choices,
        // and MESSAGE and CUSTOM rows get none here, although a changed row still keeps its revert
        // button.
        final List<AbstractWidget> controlWidgets = switch (control.kind()) {
            case TOGGLE, SELECT -> List.of(this.activateButton(control, x, y, laneWidth));
            case ACTION -> control.choices().isEmpty() ? List.of() : List.of(this.activateButton(control, x, y, laneWidth));
            case INT_SLIDER, FLOAT_SLIDER -> this.stepperWidgets(control, x, y, laneWidth);
            case TEXT, TEXT_AREA -> List.of(this.textWidget(control, x, y, laneWidth));
            case KEYBIND -> List.of(this.keybindButton(control, x, y, laneWidth));
            case MESSAGE, CUSTOM -> List.of();
        };
        widgets.addAll(controlWidgets);
        return widgets;
    }

    private FlashUiButton fallbackButton(final FlashUiControlLayout row, final RuntimeException exception) {
        final FlashUiRect rect = row.rowRect();
        final int width = widgetLaneWidth(rect);
        final int x = widgetLaneStartX(rect);
        final int y = rect.y() + Math.max(2, (rect.height() - 20) / 2);
        final FlashUiButton button = FlashUiButton.control(
                x,
                y,
                width,
                20,
                Component.translatable("flashreplay.invalid"),
                ignored -> { },
                this.theme);
        button.active = false;
        // The tooltip shows the control id and the exception class, e.g. "volume:
        // NullPointerException".
        button.setTooltip(Tooltip.create(Component.literal(row.control().id() + ": " + exception.getClass().getSimpleName())));
        return button;
    }

    static int widgetLaneWidth(final FlashUiRect rect) {
        // Takes a third of the row width, rounded and clamped to 80..180: a 300-wide row gives
        // 100, a 150-wide row gives 80, and a 900-wide row gives 180.
        return Math.min(180, Math.max(80, Math.round(rect.width() / 3.0F)));
    }

    static int widgetLaneStartX(final FlashUiRect rect) {
        // Right-aligns the lane with a 6-pixel margin from the row's right edge; a row spanning x
        // 0 to 300 starts its lane at 300 - 100 - 6 = 194.
        return rect.right() - widgetLaneWidth(rect) - 6;
    }

    static int textLaneWidth(final FlashUiRect rect) {
        // Space left for the row's text between its left edge and the lane, minus a 6-pixel gap
        // and never negative; the 0..300 row gives 194 - 0 - 6 = 188.
        return Math.max(0, widgetLaneStartX(rect) - rect.x() - 6);
    }

    private FlashUiButton revertButton(final FlashUiControl control, final int x, final int y, final int width) {
        return FlashUiButton.control(x, y, width, 20, Component.literal("R"), button -> {
            if (this.editor.revertToOpened(control)) {
                this.rebuildWidgets.run();
            }
        }, this.theme);
    }

    private FlashUiButton activateButton(final FlashUiControl control, final int x, final int y, final int width) {
        // The label is the editor's display value read at build time, which is why a successful
        // activation triggers a rebuild.
        return FlashUiButton.control(
                x,
                y,
                width,
                20,
                Component.literal(this.editor.displayValue(control)),
                button -> {
                    if (this.editor.activate(control)) {
                        this.rebuildWidgets.run();
                    }
                },
                this.theme);
    }

    private List<AbstractWidget> stepperWidgets(final FlashUiControl control, final int x, final int y, final int width) {
        final int small = 20;
        final int gap = 3;
        // The value box takes what is left after two 20-pixel buttons and two 3-pixel gaps, with a
        // minimum of 32; a 100-wide lane gives 100 - 40 - 6 = 54.
        final int valueWidth = Math.max(32, width - small * 2 - gap * 2);
        final List<AbstractWidget> widgets = new ArrayList<>(3);
        // "-" and "+" buttons around a disabled button showing the current value.
        widgets.add(FlashUiButton.control(x, y, small, 20, Component.literal("-"), button -> {
            // Steps down by one unit; the fine-adjustment flag is read at click time, not when the
            // widget was built.
            if (this.editor.adjust(control, -1, this.fineAdjustment.getAsBoolean())) {
                this.rebuildWidgets.run();
            }
        }, this.theme));
        final FlashUiButton value = FlashUiButton.control(x + small + gap, y, valueWidth, 20, Component.literal(this.editor.displayValue(control)), button -> {
        }, this.theme);
        // Disabled so that it only shows the value and ignores clicks.
        value.active = false;
        widgets.add(value);
        widgets.add(FlashUiButton.control(x + small + gap + valueWidth + gap, y, small, 20, Component.literal("+"), button -> {
            if (this.editor.adjust(control, 1, this.fineAdjustment.getAsBoolean())) {
                this.rebuildWidgets.run();
            }
        }, this.theme));
        return widgets;
    }

    private EditBox textWidget(final FlashUiControl control, final int x, final int y, final int width) {
        // Borderless field inset inside the widget lane.
        final EditBox editBox = new EditBox(
                this.font,
                x + TEXT_FIELD_PADDING_X,
                y + TEXT_FIELD_PADDING_Y,
                Math.max(20, width - TEXT_FIELD_PADDING_X * 2),
                Math.max(8, 20 - TEXT_FIELD_PADDING_Y * 2),
                control.title());
        editBox.setBordered(false);
        editBox.setTextColor(this.theme.text());
        editBox.setTextColorUneditable(this.theme.mutedText());
        editBox.setTextShadow(false);
        // TEXT_AREA allows longer values but is still a single-line field.
        editBox.setMaxLength(control.kind() == FlashUiControlKind.TEXT_AREA ? 2048 : 512);
        // The value is set before the responder is attached, so loading the initial text does not
        // write back through the editor.
        editBox.setValue(this.rawText(control));
        // Every keystroke is forwarded to the editor; unlike the buttons, no rebuild is triggered.
        editBox.setResponder(value -> this.editor.setText(control, value));
        return editBox;
    }

    private FlashUiButton keybindButton(final FlashUiControl control, final int x, final int y, final int width) {
        final String value = this.editor.displayValue(control);
        // Conflicts are read once per build and drive both the red label and the tooltip.
        final Collection<Component> conflicts = this.editor.keybind(control).conflicts();
        final Component message;
        // The capture prompt takes precedence over the conflict marker.
        if (this.isCapturingKeybind.test(control)) {
            // Capture prompt styled like vanilla's controls screen.
            message = Component.literal("> ")
                    .append(Component.literal(value).withStyle(ChatFormatting.WHITE, ChatFormatting.UNDERLINE))
                    .append(" <")
                    .withStyle(ChatFormatting.YELLOW);
        } else if (!conflicts.isEmpty()) {
            // Conflicting bindings show the value in white inside red brackets.
            message = Component.literal("[ ")
                    .append(Component.literal(value).withStyle(ChatFormatting.WHITE))
                    .append(" ]")
                    .withStyle(ChatFormatting.RED);
        } else {
            message = Component.literal(value);
        }
        final FlashUiButton button = FlashUiButton.control(x, y, width, 20, message, clicked -> {
            this.beginKeybindCapture.accept(control);
            // Rebuild so the row shows the capture prompt.
            this.rebuildWidgets.run();
        }, this.theme);
        if (!conflicts.isEmpty()) {
            // Uses vanilla's duplicate-keybind translation key, with the conflicting names joined
            // as its argument.
            button.setTooltip(Tooltip.create(Component.translatable("controls.keybinds.duplicateKeybinds", this.joinedConflicts(conflicts))));
        }
        return button;
    }

    private Component joinedConflicts(final Collection<Component> conflicts) {
        // Joins the components with ", " between them: an empty collection gives an empty
        // component, and [A, B, C] gives "A, B, C".
        MutableComponent result = Component.empty();
        boolean first = true;
        for (final Component conflict : conflicts) {
            if (!first) {
                result.append(", ");
            }
            result.append(conflict);
            first = false;
        }
        return result;
    }

    private String rawText(final FlashUiControl control) {
        // Controls without a binding, or whose bound value is null, start with empty text; other
        // values go through String.valueOf, so 42 becomes "42".
        if (control.binding() == null) {
            return "";
        }
        final Object value = control.binding().get();
        return value == null ? "" : String.valueOf(value);
    }
}
