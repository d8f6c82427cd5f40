/*
 * Gives the editor one static entry point for its ImGui helpers. Most methods forward unchanged to
 * ImGuiHelperInput, ImGuiHelperPopup, ImGuiHelperText, ImGuiHelperSection or ImGuiHelperStyle;
 * only the grid, icon and label helpers compute anything here. The class also holds
 * package-private static cross-frame state that the other helper classes in the package can read
 * and write. endFrame is meant to run once after each ImGui frame: it rolls this-frame flags into
 * last-frame values and resets focus tracking, so readers of the last-frame fields see the
 * previous frame's outcome.
 */
package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.combo_options.ComboOption;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImString;

public class ImGuiHelper {
	
	
	/**
	 * Holds the closeableModalOnTop value copied at the end of the previous frame; endFrame does
	 * not clear closeableModalOnTop itself.
	 */
	static boolean closeableModalOnTopLast = false;
	static boolean closeableModalOnTop = false;
	/**
	 * wantSpecialInputThisFrame is cleared by every endFrame, so it stays true only while
	 * something sets it again each frame.
	 */
	static boolean wantSpecialInputLastFrame = false;
	static boolean wantSpecialInputThisFrame = false;
	/**
	 * Text typed through the special-input path is kept across frames only while special input was
	 * wanted in the frame that just ended.
	 */
	static StringBuilder specialInput = new StringBuilder();
	/**
	 * endFrame does not reset this counter, so it carries over between frames.
	 */
	static int backspaceCount = 0;
	/**
	 * These focus flags and the index are reset in every endFrame; focusLastIndex is not reset, so
	 * it survives across frames.
	 */
	static boolean handledFocusNext = false;
	static boolean focusNext = false;
	static int focusIndex = 0;
	static int focusLastIndex = 0;
	/**
	 * Public and not reset by endFrame; it keeps whatever value it was last given.
	 */
	public static float borderIndentation = 0.0F;
	
	/**
	 * This function does two things.<p>
	 * 1. Finish our replacement imgui methods<br>
	 * 2. Reset things that need to be when frame ends, such as the imgui replacement methods we use.
	 */
	public static void endFrame() {
		// Snapshots the modal state so that code in the next frame can act on what this frame
		// decided.
		ImGuiHelper.closeableModalOnTopLast = closeableModalOnTop;
		
		// The copy must come before the clear; in the reverse order, wantSpecialInputLastFrame
		// would always be false.
		wantSpecialInputLastFrame = wantSpecialInputThisFrame;
		wantSpecialInputThisFrame = false;
		handledFocusNext = false;
		focusNext = false;
		focusIndex = 0;
		// Uses the value just copied: if no widget asked for special input during the frame that
		// ended, the buffer is emptied.
		if(!wantSpecialInputLastFrame) specialInput.setLength(0);
	}
	//region Input / combos / stateful widgets (ImGuiHelperInput)
	public static String getString(ImString string) { return ImGuiHelperInput.getString(string); }
	/**
	 * Each method in this region returns exactly what the matching ImGuiHelperInput method
	 * returns.
	 */
	public static ImString createResizableImString(String text) { return ImGuiHelperInput.createResizableImString(text); }
	public static void clearEnumComboTextCache() { ImGuiHelperInput.clearEnumComboTextCache(); }
	public static <T extends Enum<?> & ComboOption> T enumCombo(String label, T c, T[] values) { return ImGuiHelperInput.enumCombo(label, c, values); }
	public static <T extends Enum<?> & ComboOption> T enumCombo(String label, T c) { return ImGuiHelperInput.enumCombo(label, c); }
	public static InterpolationType interpolationCombo(String label, InterpolationType current) { return ImGuiHelperInput.interpolationCombo(label, current); }
	public static boolean combo(String label, int[] currentItem, String[] values) { return ImGuiHelperInput.combo(label, currentItem, values); }
	public static boolean combo(String label, int[] currentItem, String[] values, int imguiComboFlags) { return ImGuiHelperInput.combo(label, currentItem, values, imguiComboFlags); }
	public static String modifyFromInput(String existing) { return ImGuiHelperInput.modifyFromInput(existing); }
	public static boolean getWantsSpecialInput() { return ImGuiHelperInput.getWantsSpecialInput(); }
	public static boolean addInputCharacter(char c) { return ImGuiHelperInput.addInputCharacter(c); }
	public static boolean backspaceInput(int mods) { return ImGuiHelperInput.backspaceInput(mods); }
	public static boolean inputInt(String label, int[] value) { return ImGuiHelperInput.inputInt(label, value); }
	public static boolean inputFloat(String label, float[] value) { return ImGuiHelperInput.inputFloat(label, value); }
	public static boolean scrubFloat(String label, float[] value, float speed, float min, float max, String format) { return ImGuiHelperInput.scrubFloat(label, value, speed, min, max, format); }
	public static boolean scrubFloat3(String label, float[] value, float speed, float min, float max, String format) { return ImGuiHelperInput.scrubFloat3(label, value, speed, min, max, format); }
	public static boolean scrubInt(String label, int[] value, float speed, int min, int max, String format) { return ImGuiHelperInput.scrubInt(label, value, speed, min, max, format); }
	public static boolean radio(String label, int[] currentItem, String[] values) { return ImGuiHelperInput.radio(label, currentItem, values); }
	public static int buttons(String... labels) { return ImGuiHelperInput.buttons(labels); }
	//endregion

	//region Popups / modals / hover helpers (ImGuiHelperPopup)
	public static boolean beginPopup(String id) { return ImGuiHelperPopup.beginPopup(id); }
	/**
	 * Every begin variant here forwards to ImGuiHelperPopup; FfmpegSetupPopup pairs
	 * beginPopupModal with ImGui.endPopup, and endPopupModalCloseable is offered for the closeable
	 * variants.
	 */
	public static boolean beginPopup(String id, int imGuiWindowFlags) { return ImGuiHelperPopup.beginPopup(id, imGuiWindowFlags); }
	public static boolean beginPopupModal(String id) { return ImGuiHelperPopup.beginPopupModal(id); }
	public static boolean beginPopupModal(String id, int imGuiWindowFlags) { return ImGuiHelperPopup.beginPopupModal(id, imGuiWindowFlags); }
	public static boolean beginPopupModalCloseable(String id) { return ImGuiHelperPopup.beginPopupModalCloseable(id); }
	public static boolean beginPopupModalCloseable(String id, int imGuiWindowFlags) { return ImGuiHelperPopup.beginPopupModalCloseable(id, imGuiWindowFlags); }
	public static boolean beginPopupModalCloseable(String id, ImBoolean open, int imGuiWindowFlags) { return ImGuiHelperPopup.beginPopupModalCloseable(id, open, imGuiWindowFlags); }
	public static void endPopupModalCloseable() { ImGuiHelperPopup.endPopupModalCloseable(); }
	public static void helpMarker(String message) { ImGuiHelperPopup.helpMarker(message); }
	public static void tooltip(String message) { ImGuiHelperPopup.tooltip(message); }
	public static void tooltip(String message, int imGuiHoveredFlags) { ImGuiHelperPopup.tooltip(message, imGuiHoveredFlags); }
	public static void drawTooltip(String message) { ImGuiHelperPopup.drawTooltip(message); }
	public static void disabledMenuItem(String label, String disabledMessage) { ImGuiHelperPopup.disabledMenuItem(label, disabledMessage); }
	//endregion

	//region Text metrics / layout helpers (ImGuiHelperText)
	public static float calcTextWidth(String text) { return ImGuiHelperText.calcTextWidth(text); }
	/**
	 * Both methods forward to ImGuiHelperText with no added logic.
	 */
	public static void separatorWithText(String text) { ImGuiHelperText.separatorWithText(text); }
	//endregion

	//region Branded collapsible section headers (ImGuiHelperSection)
	/** X coordinate where a two-column grid begins (the horizontal midpoint of the remaining content area). */
	public static float twoColumnGridStartX() {
		// Half of the space left from the current cursor: a cursor x of 10 with 400 available
		// gives 10 + 200 = 210.
		return ImGui.getCursorPosX() + ImGui.getContentRegionAvailX() * 0.5f;
	}

	/** Branded collapsible section header (see {@link ImGuiHelperSection}). */
	public static boolean beginBrandedSection(String id, String label, String iconGlyph, boolean defaultOpen) {
		// Forwards to ImGuiHelperSection and returns its result unchanged.
		return ImGuiHelperSection.beginBrandedSection(id, label, iconGlyph, defaultOpen);
	}

	/** Branded section as a raised card (see {@link ImGuiHelperSection}). */
	public static boolean beginBrandedSectionCard(String id, String label, String iconGlyph, boolean defaultOpen) {
		// Same forwarding as beginBrandedSection, using the card variant.
		return ImGuiHelperSection.beginBrandedSectionCard(id, label, iconGlyph, defaultOpen);
	}

	/** Pairs {@link #beginBrandedSectionCard}. */
	public static void endBrandedSection() {
		ImGuiHelperSection.endBrandedSection();
	}

	/** Trailing header button on the same row as a branded section title (see {@link ImGuiHelperSection}). */
	public static boolean brandedSectionTrailingSmallButton(String label) {
		// Forwards to ImGuiHelperSection and returns its result unchanged.
		return ImGuiHelperSection.brandedSectionTrailingSmallButton(label);
	}

	/** Returns {@code materialGlyph} when the loaded ImGui font covers it, else {@code ""} so callers degrade to text. */
	public static String iconOrEmpty(String materialGlyph) {
		// The glyph is checked against the loaded font each call, so a font without Material icons
		// yields "" everywhere, and labelWithIcon then shows plain text.
		return ReplayUIFontLoader.materialIconCovered(materialGlyph) ? materialGlyph : "";
	}

	/** Icon + spaces + label, or just the label when the glyph isn't available. */
	public static String labelWithIcon(String glyph, String label) {
		// Puts two spaces between the glyph and the label: glyph "X" with label "Save" gives "X
		// Save", and an empty glyph gives "Save".
		return glyph.isEmpty() ? label : glyph + "  " + label;
	}
	//endregion

	//region Style / border stack helpers (ImGuiHelperStyle)
	public static void setupBorder() { ImGuiHelperStyle.setupBorder(); }
	/**
	 * Style pushes and pops all go through ImGuiHelperStyle; callers must keep push and pop counts
	 * balanced, as ImGui requires.
	 */
	public static void finishBorder() { ImGuiHelperStyle.finishBorder(); }
	public static void popAllStyleColors() { ImGuiHelperStyle.popAllStyleColors(); }
	public static void popAllStyleVars() { ImGuiHelperStyle.popAllStyleVars(); }
	public static void pushStyleColor(int imGuiCol, float r, float g, float b, float a) { ImGuiHelperStyle.pushStyleColor(imGuiCol, r, g, b, a); }
	public static void pushStyleColor(int imGuiCol, int r, int g, int b, int a) { ImGuiHelperStyle.pushStyleColor(imGuiCol, r, g, b, a); }
	public static void pushStyleColor(int imGuiCol, int col) { ImGuiHelperStyle.pushStyleColor(imGuiCol, col); }
	public static void popStyleColor() { ImGuiHelperStyle.popStyleColor(); }
	public static void popStyleColor(int count) { ImGuiHelperStyle.popStyleColor(count); }
	public static void pushStyleVar(int imGuiStyleVar, float val) { ImGuiHelperStyle.pushStyleVar(imGuiStyleVar, val); }
	public static void pushStyleVar(int imGuiStyleVar, float valX, float valY) { ImGuiHelperStyle.pushStyleVar(imGuiStyleVar, valX, valY); }
	public static void popStyleVar() { ImGuiHelperStyle.popStyleVar(); }
	public static void popStyleVar(int count) { ImGuiHelperStyle.popStyleVar(count); }
	//endregion

}
