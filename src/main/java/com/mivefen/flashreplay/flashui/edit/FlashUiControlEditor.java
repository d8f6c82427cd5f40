/*
 * Applies user input from a settings screen to the value bindings of FlashUiControl objects and
 * formats those values for display. Most write paths first pass canWrite, which rejects null
 * controls, controls without a binding, and controls disabled by their own disabledWhen condition
 * or by the optional condition resolver. Toggles flip a Boolean, selects and actions that have
 * choices cycle through those choices with wraparound, and sliders go through writeNumber, which
 * clamps, snaps to the step grid and converts to the binding's value type. Keybind controls hold a
 * FlashUiKeybindBinding as their bound value, and keybind operations delegate to it.
 */
package com.mivefen.flashreplay.flashui.edit;

import com.mivefen.flashreplay.flashui.eval.FlashUiConditionResolver;
import com.mivefen.flashreplay.flashui.keybind.FlashUiInputType;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeyModifiers;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeybindBinding;
import com.mivefen.flashreplay.flashui.model.FlashUiChoice;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiControlKind;
import com.mivefen.flashreplay.flashui.model.FlashUiRange;
import com.mivefen.flashreplay.flashui.model.FlashUiValueBinding;
import com.mivefen.flashreplay.flashui.model.FlashUiValueFormat;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class FlashUiControlEditor {
	/**
	 * Optional extra disable check, consulted after the control's own condition; when null, only
	 * disabledWhen applies.
	 */
	private @Nullable FlashUiConditionResolver conditionResolver;

	public void setConditionResolver(@Nullable FlashUiConditionResolver resolver) {
		this.conditionResolver = resolver;
	}

	public boolean activate(FlashUiControl control) {
		if (!canWrite(control)) {
			return false;
		}
		return switch (control.kind()) {
			case TOGGLE -> toggle(control);
			case SELECT -> cycleChoice(control, 1);
			// An action without choices has nothing to cycle, so activating it does nothing.
			case ACTION -> control.choices().isEmpty() ? false : cycleChoice(control, 1);
			case INT_SLIDER, FLOAT_SLIDER, TEXT, TEXT_AREA, KEYBIND, MESSAGE, CUSTOM -> false;
		};
	}

	public boolean adjust(FlashUiControl control, int direction, boolean fine) {
		// A zero direction counts as no input and changes nothing.
		if (!canWrite(control) || direction == 0) {
			return false;
		}
		return switch (control.kind()) {
			case TOGGLE -> false;
			case SELECT -> cycleChoice(control, direction);
			case ACTION -> control.choices().isEmpty() ? false : cycleChoice(control, direction);
			case INT_SLIDER, FLOAT_SLIDER -> adjustNumber(control, direction, fine);
			case TEXT, TEXT_AREA, KEYBIND, MESSAGE, CUSTOM -> false;
		};
	}

	public boolean setText(FlashUiControl control, String value) {
		if (!canWrite(control) || (control.kind() != FlashUiControlKind.TEXT && control.kind() != FlashUiControlKind.TEXT_AREA)) {
			return false;
		}
		control.binding().set(value == null ? "" : value);
		return true;
	}

	public boolean setSliderPosition(FlashUiControl control, double unitPosition) {
		if (!canWrite(control) || (control.kind() != FlashUiControlKind.INT_SLIDER && control.kind() != FlashUiControlKind.FLOAT_SLIDER)) {
			return false;
		}
		FlashUiRange range = control.range();
		double min = range == null ? 0.0 : range.min();
		double max = range == null ? 1.0 : range.max();
		double step = usableStep(range == null ? 0.0 : range.step(), control.kind());
		// Maps the 0..1 position linearly onto the visible range, which is 0..1 when there is no
		// range. Example: range 0..10 with step 2 and position 0.37 gives raw 3.7, which snaps to
		// 4.
		double raw = min + clamp(unitPosition, 0.0, 1.0) * (max - min);
		return writeNumber(control, snap(raw, min, step), true, step);
	}

	public boolean isEditable(FlashUiControl control) {
		if (!canWrite(control)) {
			return false;
		}
		return switch (control.kind()) {
			case TOGGLE, INT_SLIDER, FLOAT_SLIDER, TEXT, TEXT_AREA -> true;
			case SELECT -> !control.choices().isEmpty();
			case ACTION -> !control.choices().isEmpty();
			// A keybind is editable only when its bound value really is a FlashUiKeybindBinding.
			case KEYBIND -> keybind(control) != null;
			case MESSAGE, CUSTOM -> false;
		};
	}

	public boolean isChangedFromOpened(FlashUiControl control) {
		FlashUiKeybindBinding keybind = keybind(control);
		// Keybinds track their own baseline, so their change state comes from the keybind object
		// rather than from the value binding that holds it.
		if (keybind != null) {
			return keybind.isChangedFromOpened();
		}
		return control != null
			&& control.binding() != null
			&& control.binding().isChangedFromOpened();
	}

	public boolean revertToOpened(FlashUiControl control) {
		FlashUiKeybindBinding keybind = keybind(control);
		if (keybind != null) {
			// Keybinds bypass canWrite but still respect the disabled state; a revert when nothing
			// has changed reports false.
			if (isDisabled(control) || !keybind.isChangedFromOpened()) {
				return false;
			}
			keybind.revertToOpened();
			return true;
		}
		if (!canWrite(control) || !control.binding().isChangedFromOpened()) {
			return false;
		}
		control.binding().revertToOpened();
		return true;
	}

	public boolean setKeybind(
		FlashUiControl control,
		FlashUiInputType inputType,
		int value,
		FlashUiKeyModifiers modifiers
	) {
		FlashUiKeybindBinding keybind = keybind(control);
		if (keybind == null || isDisabled(control)) {
			return false;
		}
		keybind.setInput(inputType, value, modifiers);
		return true;
	}

	public boolean unbindKeybind(FlashUiControl control) {
		FlashUiKeybindBinding keybind = keybind(control);
		if (keybind == null || isDisabled(control)) {
			return false;
		}
		keybind.setUnbound();
		return true;
	}

	public String displayValue(FlashUiControl control) {
		if (control.binding() == null) {
			return "";
		}
		FlashUiKeybindBinding keybind = keybind(control);
		if (keybind != null) {
			// Keybind text comes from the key's translated message and is capped at 32 characters,
			// like the other value texts.
			return truncate(keybind.keyMessage().getString(), 32);
		}
		Object value = safeGet(control.binding());
		return switch (control.kind()) {
			case TOGGLE -> Boolean.TRUE.equals(value) ? "On" : "Off";
			case SELECT -> choiceLabel(control.choices(), value);
			case ACTION -> control.choices().isEmpty() ? "" : choiceLabel(control.choices(), value);
			case INT_SLIDER, FLOAT_SLIDER -> truncate(formatSliderValue(control, value), 32);
			case TEXT, TEXT_AREA, KEYBIND -> truncate(String.valueOf(value == null ? "" : value), 32);
			case MESSAGE, CUSTOM -> "";
		};
	}

	private static String formatSliderValue(FlashUiControl control, @Nullable Object value) {
		if (value == null) {
			return "";
		}
		FlashUiValueFormat format = control.valueFormat();
		if (format == null) {
			return String.valueOf(value);
		}
		// With translate set, the formatting string is a translation key passed to I18n with the
		// value as its argument; otherwise it is a Java format pattern, so "%.2f" with 1.5 gives
		// "1.50".
		return format.translate()
			? I18n.get(format.formattingString(), value)
			: String.format(format.formattingString(), value);
	}

	private boolean toggle(FlashUiControl control) {
		// Anything other than Boolean.TRUE, including null, counts as off, so the first toggle of
		// an unset value writes true.
		control.binding().set(!Boolean.TRUE.equals(safeGet(control.binding())));
		return true;
	}

	private boolean cycleChoice(FlashUiControl control, int direction) {
		List<FlashUiChoice> choices = control.choices();
		if (choices.isEmpty()) {
			return false;
		}
		Object current = safeGet(control.binding());
		int currentIndex = -1;
		for (int index = 0; index < choices.size(); index++) {
			if (Objects.equals(choices.get(index).value(), current)) {
				currentIndex = index;
				break;
			}
		}
		int nextIndex;
		// When the current value matches no choice, moving forward lands on the first choice and
		// moving backward on the last.
		if (currentIndex < 0) {
			nextIndex = direction < 0 ? choices.size() - 1 : 0;
		} else {
			// floorMod wraps in both directions: with 3 choices, index 0 and direction -1 gives 2,
			// and index 2 and direction 1 gives 0.
			nextIndex = Math.floorMod(currentIndex + direction, choices.size());
		}
		control.binding().set(choices.get(nextIndex).value());
		return true;
	}

	private boolean adjustNumber(FlashUiControl control, int direction, boolean fine) {
		Object current = safeGet(control.binding());
		// A null or non-numeric value is left untouched, and the adjustment reports false.
		if (!(current instanceof Number number)) {
			return false;
		}
		FlashUiRange range = control.range();
		// Fine adjustment uses the range's clamp step when a range exists; otherwise the visible
		// step applies, falling back to 1 for integer sliders and 0.01 for float sliders.
		double step = fine && range != null
			? usableStep(range.clampStep(), control.kind())
			: usableStep(range == null ? 0.0 : range.step(), control.kind());
		double next = number.doubleValue() + step * direction;
		return writeNumber(control, next, true, step);
	}

	/**
	 * Picks the visible step or the clamp step to match visibleRange, then delegates to the
	 * overload below.
	 */
	private boolean writeNumber(FlashUiControl control, double rawValue, boolean visibleRange) {
		FlashUiRange range = control.range();
		double step = range == null
			? usableStep(0.0, control.kind())
			: visibleRange ? usableStep(range.step(), control.kind()) : usableStep(range.clampStep(), control.kind());
		return writeNumber(control, rawValue, visibleRange, step);
	}

	private boolean writeNumber(FlashUiControl control, double rawValue, boolean visibleRange, double step) {
		FlashUiRange range = control.range();
		double min = range == null
			? Double.NEGATIVE_INFINITY
			: visibleRange ? range.min() : range.clampMin();
		double max = range == null
			? Double.POSITIVE_INFINITY
			: visibleRange ? range.max() : range.clampMax();
		// Snapping is anchored at min so the grid starts at the bottom of the range, then the
		// result is clamped again because rounding can overshoot. Example: min 0, max 10, step 4
		// and raw 10 give 10/4 = 2.5, which rounds to 3, so the value snaps to 12 and is clamped
		// back to 10. With no range, the bounds are infinite and the grid is anchored at 0.
		double snapped = snap(clamp(rawValue, min, max), Double.isFinite(min) ? min : 0.0, step);
		double clamped = clamp(snapped, min, max);
		control.binding().set(coerceNumber(control.binding().valueType(), clamped));
		return true;
	}

	private boolean canWrite(FlashUiControl control) {
		return control != null && control.binding() != null && !isDisabled(control);
	}

	private boolean isDisabled(FlashUiControl control) {
		// The control's own condition is checked first, and the resolver is asked only when that
		// condition does not disable the control.
		if (control.disabledWhen() != null && control.disabledWhen().evaluate()) {
			return true;
		}
		return conditionResolver != null && conditionResolver.isDisabled(control);
	}

	public @Nullable FlashUiKeybindBinding keybind(FlashUiControl control) {
		if (control == null || control.kind() != FlashUiControlKind.KEYBIND || control.binding() == null) {
			return null;
		}
		// A keybind control's bound value is the keybind object itself, not a key code.
		Object value = safeGet(control.binding());
		return value instanceof FlashUiKeybindBinding keybind ? keybind : null;
	}

	private Object safeGet(FlashUiValueBinding binding) {
		return binding.get();
	}

	private Object coerceNumber(Class<?> type, double value) {
		if (type == int.class || type == Integer.class) {
			// Integer types are rounded with Math.round, so 2.5 becomes 3 and -2.5 becomes -2;
			// short and byte casts wrap when the value is outside their range, and unknown types
			// receive the double unchanged.
			return (int) Math.round(value);
		}
		if (type == long.class || type == Long.class) {
			return Math.round(value);
		}
		if (type == short.class || type == Short.class) {
			return (short) Math.round(value);
		}
		if (type == byte.class || type == Byte.class) {
			return (byte) Math.round(value);
		}
		if (type == float.class || type == Float.class) {
			return (float) value;
		}
		if (type == BigDecimal.class) {
			return BigDecimal.valueOf(value);
		}
		return value;
	}

	private double usableStep(double step, FlashUiControlKind kind) {
		if (step > 0.0D) {
			return step;
		}
		// A missing or non-positive step falls back to 1 for integer sliders and 0.01 otherwise,
		// so the callers here always snap to a positive grid.
		return kind == FlashUiControlKind.INT_SLIDER ? 1.0 : 0.01;
	}

	private double snap(double value, double base, double step) {
		// Infinite or NaN values are returned unchanged instead of being snapped.
		if (step <= 0.0D || !Double.isFinite(value)) {
			return value;
		}
		return base + Math.round((value - base) / step) * step;
	}

	private double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	private String choiceLabel(List<FlashUiChoice> choices, Object value) {
		for (FlashUiChoice choice : choices) {
			if (Objects.equals(choice.value(), value)) {
				return truncate(choice.title().getString(), 32);
			}
		}
		// A value that matches no choice is shown in its string form, or as empty text for null.
		return truncate(String.valueOf(value == null ? "" : value), 32);
	}

	private String truncate(String value, int maxLength) {
		if (value.length() <= maxLength) {
			return value;
		}
		// Longer text keeps maxLength - 3 characters plus an ellipsis, so a 40-character string
		// becomes 29 characters followed by "..." for 32 in total.
		return value.substring(0, Math.max(0, maxLength - 3)) + "...";
	}
}
