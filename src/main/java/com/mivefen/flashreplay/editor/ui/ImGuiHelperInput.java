package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.combo_options.ComboOption;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImFloat;
import imgui.lordbanana.type.ImInt;
import imgui.lordbanana.type.ImString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * Input widgets behind {@link ImGuiHelper}: text buffers, combos, number fields and drag
 * ("scrub") fields, plus the special-input buffer that keyboard hooks fill while a widget asks
 * for typed text outside an ImGui text field.
 */
final class ImGuiHelperInput {
	/**
	 * Combo texts per option list, so enum texts are not translated again every frame. Cleared
	 * when the language changes.
	 */
	private static final Map<List<?>, String[]> ENUM_COMBO_TEXTS = new HashMap<>();
	private static final ImInt INT_SCRATCH = new ImInt();
	private static final ImFloat FLOAT_SCRATCH = new ImFloat();

	private ImGuiHelperInput() {}

	static String getString(ImString string) {
		return string.get();
	}

	/** A text buffer that grows as the user types instead of truncating at its first size. */
	static ImString createResizableImString(String text) {
		ImString string = new ImString(text);
		string.inputData.isResizable = true;
		return string;
	}

	static void clearEnumComboTextCache() {
		ENUM_COMBO_TEXTS.clear();
	}

	static <T extends Enum<?> & ComboOption> T enumCombo(String label, T c, T[] values) {
		String[] texts = ENUM_COMBO_TEXTS.computeIfAbsent(List.of(values),
				key -> Arrays.stream(values).map(ComboOption::text).toArray(String[]::new));
		int current = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == c) {
				current = i;
				break;
			}
		}
		int picked = ReplayUICombo.render(label, texts, current);
		drawVisibleLabel(label);
		// An unchanged or negative pick keeps c, so values is never indexed with -1.
		return picked == current || picked < 0 ? c : values[picked];
	}

	@SuppressWarnings("unchecked")
	static <T extends Enum<?> & ComboOption> T enumCombo(String label, T c) {
		return enumCombo(label, c, (T[]) c.getDeclaringClass().getEnumConstants());
	}

	static InterpolationType interpolationCombo(String label, InterpolationType current) {
		return InterpolationPicker.combo(label, current);
	}

	static boolean combo(String label, int[] currentItem, String[] values) {
		boolean changed = ReplayUICombo.combo(label, currentItem, values);
		drawVisibleLabel(label);
		return changed;
	}

	/**
	 * The flat combos draw no label, so the part of an ImGui label before "##" is drawn after the
	 * widget, where ImGui's own widgets put it.
	 */
	private static void drawVisibleLabel(String label) {
		int hidden = label.indexOf("##");
		String visible = hidden < 0 ? label : label.substring(0, hidden);
		if (!visible.isEmpty()) {
			ImGui.sameLine();
			ImGui.textUnformatted(visible);
		}
	}

	/** The plain ImGui combo, for callers that need its flags. */
	static boolean combo(String label, int[] currentItem, String[] values, int imguiComboFlags) {
		int before = currentItem[0];
		String preview = before >= 0 && before < values.length ? values[before] : "";
		if (ImGui.beginCombo(label, preview, imguiComboFlags)) {
			for (int i = 0; i < values.length; i++) {
				// The index keeps rows with equal texts apart.
				if (ImGui.selectable(values[i] + "##" + i, i == before)) {
					currentItem[0] = i;
				}
			}
			ImGui.endCombo();
		}
		return currentItem[0] != before;
	}

	/**
	 * Asks for typed text this frame and applies what the keyboard hooks collected since the last
	 * call: queued backspaces remove characters from the end of {@code existing}, then typed
	 * characters are appended. Both queues are consumed.
	 */
	static String modifyFromInput(String existing) {
		ImGuiHelper.wantSpecialInputThisFrame = true;
		String result = existing;
		if (ImGuiHelper.backspaceCount > 0) {
			result = result.substring(0, Math.max(0, result.length() - ImGuiHelper.backspaceCount));
			ImGuiHelper.backspaceCount = 0;
		}
		if (ImGuiHelper.specialInput.length() > 0) {
			result = result + ImGuiHelper.specialInput;
			ImGuiHelper.specialInput.setLength(0);
		}
		return result;
	}

	/** Whether a widget asked for typed text in the last finished frame or in this one. */
	static boolean getWantsSpecialInput() {
		return ImGuiHelper.wantSpecialInputLastFrame || ImGuiHelper.wantSpecialInputThisFrame;
	}

	/** Queues a typed character; returns whether it was taken (only while input is wanted). */
	static boolean addInputCharacter(char c) {
		if (!getWantsSpecialInput()) {
			return false;
		}
		ImGuiHelper.specialInput.append(c);
		return true;
	}

	/**
	 * Queues a backspace; with Ctrl (or Super) held the whole pending text is dropped. Returns
	 * whether it was taken.
	 */
	static boolean backspaceInput(int mods) {
		if (!getWantsSpecialInput()) {
			return false;
		}
		boolean word = (mods & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
		if (word) {
			ImGuiHelper.specialInput.setLength(0);
		} else if (ImGuiHelper.specialInput.length() > 0) {
			ImGuiHelper.specialInput.setLength(ImGuiHelper.specialInput.length() - 1);
		} else {
			ImGuiHelper.backspaceCount++;
		}
		return true;
	}

	/** An int field for a 1 to 4 element array (e.g. a width/height pair). */
	static boolean inputInt(String label, int[] value) {
		switch (value.length) {
			case 1 -> {
				INT_SCRATCH.set(value[0]);
				if (ImGui.inputInt(label, INT_SCRATCH)) {
					value[0] = INT_SCRATCH.get();
					return true;
				}
				return false;
			}
			case 2 -> {
				return ImGui.inputInt2(label, value);
			}
			case 3 -> {
				return ImGui.inputInt3(label, value);
			}
			case 4 -> {
				return ImGui.inputInt4(label, value);
			}
			default -> throw new IllegalArgumentException("inputInt needs 1 to 4 values, got " + value.length);
		}
	}

	/** A float field for a 1 or 2 element array. */
	static boolean inputFloat(String label, float[] value) {
		if (value.length == 2) {
			return ImGui.inputFloat2(label, value);
		}
		FLOAT_SCRATCH.set(value[0]);
		if (ImGui.inputFloat(label, FLOAT_SCRATCH)) {
			value[0] = FLOAT_SCRATCH.get();
			return true;
		}
		return false;
	}

	static boolean scrubFloat(String label, float[] value, float speed, float min, float max, String format) {
		return ImGui.dragFloat(label, value, speed, min, max, format);
	}

	static boolean scrubFloat3(String label, float[] value, float speed, float min, float max, String format) {
		return ImGui.dragFloat3(label, value, speed, min, max, format);
	}

	static boolean scrubInt(String label, int[] value, float speed, int min, int max, String format) {
		return ImGui.dragInt(label, value, speed, min, max, format);
	}

	/** One radio button per value on a single line; returns whether the pick changed. */
	static boolean radio(String label, int[] currentItem, String[] values) {
		boolean changed = false;
		ImGui.pushID(label);
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				ImGui.sameLine();
			}
			if (ImGui.radioButton(values[i] + "##" + i, currentItem[0] == i) && currentItem[0] != i) {
				currentItem[0] = i;
				changed = true;
			}
		}
		ImGui.popID();
		return changed;
	}

	/** A row of buttons; returns the index of the one clicked, or -1. */
	static int buttons(String... labels) {
		int clicked = -1;
		for (int i = 0; i < labels.length; i++) {
			if (i > 0) {
				ImGui.sameLine();
			}
			if (ImGui.button(labels[i])) {
				clicked = i;
			}
		}
		return clicked;
	}
}
