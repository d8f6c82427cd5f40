package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.combo_options.ComboOption;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiStyleVar;

/**
 * Flat dark combo box: a rounded rectangle, theme text, and a muted chevron in
 * a gutter on the right, with the item list drawn in a styled popup.
 * <p>
 * The value never changes as a side effect of clicking the header — only
 * clicking an item does — so {@link #combo(String, int[], String[])} returning
 * true means "the value changed this frame".
 */
public final class ReplayUICombo {
	private ReplayUICombo() {
	}

	/**
	 * A flat non-editable combo box over {@code options}, showing the item at
	 * {@code selected}.
	 *
	 * @param id       stable id for the widget (and its popup window)
	 * @param options  display labels, index == value
	 * @param selected current index
	 * @return the (possibly new) selected index
	 */
	public static int render(String id, String[] options, int selected) {
		// Uses the caller's item width capped at the space left on the line; see comboWidth.
		return render(id, options, selected, comboWidth());
	}

	/**
	 * A flat non-editable combo box over {@code options}, showing the item at
	 * {@code selected}, at a caller-specified width. Same as
	 * {@link #render(String, String[], int)} but uses {@code width} both for
	 * the closed header and as the dropdown popup's minimum width, instead of
	 * {@link #comboWidth()}.
	 *
	 * @param id       stable id for the widget (and its popup window)
	 * @param options  display labels, index == value
	 * @param selected current index
	 * @param width    width of the closed header and the dropdown popup
	 * @return the (possibly new) selected index
	 */
	public static int render(String id, String[] options, int selected, float width) {
		// Null or empty options give index -1, which shows an empty header and a popup with no
		// rows. clampIndex only lowers indices that are too high, so a negative index also passes
		// through and selects nothing.
		selected = options == null || options.length == 0 ? -1 : clampIndex(selected, options.length);
		String preview = selected < 0 ? "" : options[selected];
		ImDrawList dl = ImGui.getWindowDrawList();
		float height = ReplayUI.scaleUi(22);
		float padX = ReplayUI.scaleUi(6);
		float rounding = ReplayUI.scaleUi(3);
		float chevronBox = ReplayUI.scaleUi(16);
		float textLineH = ImGui.getTextLineHeight();
		// Header never narrower than scaleUi(48), even when the caller passes 0 or a negative
		// width.
		width = Math.max(ReplayUI.scaleUi(48), width);

		float originX = ImGui.getCursorScreenPosX();
		float originY = ImGui.getCursorScreenPosY();
		String popupId = popupId(id);
		// An invisible button reserves the header rect and gives a hover/click
		// target; a click opens the popup via openPopup below.
		boolean open = ImGui.isPopupOpen(popupId);
		// Clamped to at least 1 because ImGui rejects zero-sized items.
		boolean clicked = ImGui.invisibleButton(id, Math.max(1, width), Math.max(1, height));
		boolean hovered = ImGui.isItemHovered();
		float x1 = originX, y1 = originY, x2 = originX + width, y2 = originY + height;
		int bg = hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255);
		dl.addRectFilled(x1, y1, x2, y2, bg, rounding);
		int border = open ? ReplayUIPalette.ACCENT : ReplayUIPalette.BORDER;
		dl.addRect(x1, y1, x2, y2, border, rounding);
		// Centres one text line in the header. With an unscaled height of 22 and a 13-pixel line,
		// the text sits 4.5 below the top.
		float textTop = originY + (height - textLineH) / 2f;
		float textRight = x2 - chevronBox;
		drawClippedText(dl, preview, x1 + padX, textTop, textRight - padX, ReplayUIPalette.TEXT_PRIMARY);
		drawChevron(dl, x2 - chevronBox, originY, chevronBox, height, ReplayUIPalette.TEXT_MUTED);
		if (clicked) {
			ImGui.openPopup(popupId);
		}
		// Runs after openPopup so a popup opened by this click already draws in the same frame,
		// anchored under the header's bottom edge.
		return renderPopup(popupId, originX, y2, width, options, selected);
	}

	/**
	 * A combo box over a {@code String[]} index, in place: rewrites
	 * {@code item[0]} only when the value actually changed, returning true then
	 * and false otherwise. Because the value is never touched as a side effect
	 * of the combo simply opening/closing, this return is a reliable per-frame
	 * "the value changed" signal.
	 *
	 * @param id     stable id for the widget (and its popup window)
	 * @param item   single-element index holder, mutated on a change
	 * @param values display labels
	 * @return whether {@code item[0]} changed this frame
	 */
	public static boolean combo(String id, int[] item, String[] values) {
		int before = item[0];
		int after = render(id, values, before);
		if (after != before) {
			item[0] = after;
			return true;
		}
		return false;
	}

	/**
	 * A combo box over {@code values}, showing {@code current} (matched by
	 * identity), returning the selected item (which is {@code current} itself
	 * when nothing else was picked).
	 */
	public static <T extends Enum<?> & ComboOption> T enumCombo(String id, T current, T[] values) {
		// Matches by identity. If current is not in values, the index is -1 and the header is
		// blank, but current is still returned unless a row is picked.
		int currentIndex = indexOfIdentity(values, current);
		int picked = render(id, textsOf(values), currentIndex);
		// A negative pick only happens when values is empty; current is returned then, so values
		// is never indexed with -1.
		return picked == currentIndex || picked < 0 ? current : values[picked];
	}

	/**
	 * A combo box over every constant of the enum {@code current}, showing the
	 * item at {@code current}'s ordinal, returning the selected item (which is
	 * always {@code current} itself when nothing else was picked).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<?> & ComboOption> T enumCombo(String id, T current) {
		T[] values = (T[]) current.getClass().getEnumConstants();
		// Ordinal equals the index into getEnumConstants, which lists constants in declaration
		// order.
		int currentIndex = current.ordinal();
		int picked = render(id, textsOf(values), currentIndex);
		return picked == currentIndex || picked < 0 ? current : values[picked];
	}

	// ── popup ───────────────────────────────────────────────────────────────

	/**
	 * Renders the item-list popup for one combo if it is open.
	 *
	 * @return the (possibly new) {@code selected} index
	 */
	private static int renderPopup(String popupId, float anchorX, float anchorY, float anchorWidth, String[] options,
			int selected) {
		if (!ImGui.isPopupOpen(popupId)) {
			return selected;
		}
		int result = selected;
		ImGui.setNextWindowPos(anchorX, anchorY + ReplayUI.scaleUi(2));
		// The popup is at least as wide as the header, has no width limit, and is capped at
		// scaleUi(320) tall.
		ImGui.setNextWindowSizeConstraints(anchorWidth, 0, Float.MAX_VALUE, ReplayUI.scaleUi(320));
		// Pushed before beginPopup because the popup window reads its background, border and
		// rounding when it begins.
		ImGui.pushStyleColor(ImGuiCol.PopupBg, ReplayUIPalette.POPUP_BG);
		ImGui.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.DIVIDER);
		ImGui.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_PRIMARY);
		ImGui.pushStyleColor(ImGuiCol.Header, ReplayUIPalette.FRAME_BG_ACTIVE);
		ImGui.pushStyleColor(ImGuiCol.HeaderHovered, ReplayUIPalette.FRAME_BG_HOVERED);
		ImGui.pushStyleColor(ImGuiCol.HeaderActive, ReplayUIPalette.FRAME_BG_ACTIVE);
		ImGui.pushStyleVar(ImGuiStyleVar.PopupRounding, ReplayUI.scaleUi(4));
		ImGui.pushStyleVar(ImGuiStyleVar.PopupBorderSize, 1);
		ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, ReplayUI.scaleUi(2), ReplayUI.scaleUi(2));
		ImGui.pushStyleVar(ImGuiStyleVar.FrameRounding, ReplayUI.scaleUi(3));
		// NoMove | NoSavedSettings
		int popupFlags = 260;
		// This must be matched by exactly 4 style-var pops and 6 colour pops. The pops sit outside
		// the if so they also run on frames where beginPopup returns false.
		if (ImGui.beginPopup(popupId, popupFlags)) {
			for (int i = 0; i < options.length; i++) {
				// Scopes each row's id by index so duplicate labels still get distinct ids.
				ImGui.pushID(i);
				boolean isSelected = i == selected;
				// Clicking the current row is not treated as a change. This keeps combo()'s return
				// value meaning "the value changed".
				if (ImGui.selectable(options[i], isSelected) && !isSelected) {
					result = i;
					ImGui.closeCurrentPopup();
				}
				if (isSelected) {
					// Keyboard navigation starts at the current row when the popup opens.
					ImGui.setItemDefaultFocus();
				}
				ImGui.popID();
			}
			ImGui.endPopup();
		}
		ImGui.popStyleVar(4);
		ImGui.popStyleColor(6);
		return result;
	}

	/** A filled downward triangle chevron centred in a {@code box}-wide gutter at {@code gutterX}. */
	private static void drawChevron(ImDrawList dl, float gutterX, float originY, float box, float height, int colour) {
		float cx = gutterX + box / 2f;
		float cy = originY + height / 2f;
		float half = ReplayUI.scaleUi(4);
		float drop = ReplayUI.scaleUi(3);
		dl.addTriangleFilled(cx - half, cy - drop * 0.5f, cx + half, cy - drop * 0.5f, cx, cy + drop, colour);
	}

	/** Draws {@code text}, truncated with an ellipsis so it ends before {@code maxRight}. */
	private static void drawClippedText(ImDrawList dl, String text, float x, float y, float maxRight, int colour) {
		if (text == null || text.isEmpty()) {
			return;
		}
		float clipW = maxRight - x;
		// With no room, nothing is drawn, not even the ellipsis.
		if (clipW <= 0) {
			return;
		}
		if (ImGuiHelper.calcTextWidth(text) <= clipW) {
			dl.addText(x, y, colour, text);
			return;
		}
		// Keep as many leading characters as fit together with the ellipsis.
		String ellipsis = "...";
		float ellipsisW = ImGuiHelper.calcTextWidth(ellipsis);
		StringBuilder fit = new StringBuilder();
		// Stops at the first character that no longer fits. If even one character plus the
		// ellipsis overflows, only "..." is drawn.
		for (int i = 0; i < text.length(); i++) {
			String next = fit.toString() + text.charAt(i);
			if (ImGuiHelper.calcTextWidth(next) + ellipsisW > clipW) {
				break;
			}
			fit.append(text.charAt(i));
		}
		dl.addText(x, y, colour, fit.append(ellipsis).toString());
	}

	/**
	 * The combo's header width: ImGui's item width capped at the remaining
	 * content width (or the remaining width if no item width is set), never
	 * below a minimum.
	 */
	private static float comboWidth() {
		float available = ImGui.getContentRegionAvailX();
		float requested = ImGui.calcItemWidth();
		float min = ReplayUI.scaleUi(48);
		// A non-positive item width means fill the rest of the line. For example, 300 requested
		// with 200 available gives 200, and 20 available is raised to the minimum.
		float width = requested > 0 ? Math.min(requested, available) : available;
		return Math.max(min, width);
	}

	private static String popupId(String id) {
		return id + "_pop";
	}

	static int clampIndex(int current, int count) {
		// Only indices at or past the end are moved, to count - 1; for example, 5 with count 3
		// gives 2. Negative indices and counts of 0 or less return current unchanged.
		return current < count || count <= 0 ? current : count - 1;
	}

	// ── enum bridge ─────────────────────────────────────────────────────────

	private static <T extends ComboOption> int indexOfIdentity(T[] values, T target) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == target) {
				return i;
			}
		}
		return -1;
	}

	private static <T extends ComboOption> String[] textsOf(T[] values) {
		String[] text = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			text[i] = values[i].text();
		}
		return text;
	}
}
