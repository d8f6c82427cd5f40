/*
 * Draws a centred placeholder block in the current ImGui window: an optional faint icon, a title,
 * an optional word-wrapped muted description and an optional clickable link. These sit inside a
 * filled panel with a dashed rounded outline. render first measures every piece to size the box,
 * reserves the box with an invisible button, then paints top to bottom on the window draw list.
 * The outline comes from roundRectPath building a polygon that drawDashedRoundRect walks. The only
 * result is whether the link was clicked this frame.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImFont;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiMouseButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * Dashed-border empty state: a dashed-outlined block with a faint icon, a title, optional
 * wrapped muted description, and an optional accent link, centred in the available width.
 */
public final class ReplayUIEmptyState {
	// Line-height multipliers applied to each text size.
	private static final float LEADING_TIGHT = 1.2f;
	private static final float LEADING_NORMAL = 1.45f;
	private static final float LEADING_LINK = 1.0f;
	/**
	 * Used for the quarter-circle corners.
	 */
	private static final float HALF_PI = Mth.HALF_PI;

	private ReplayUIEmptyState() {
	}

	/**
	 * Passes no link, so this form can never report a click.
	 */
	public static void render(String glyph, String title, String desc) {
		render(glyph, title, desc, null);
	}

	/**
	 * Renders the empty state at the cursor.
	 *
	 * @param glyph         icon glyph; omitted when it resolves to empty text
	 * @param title         title line
	 * @param desc          muted description, word-wrapped; null/blank to omit
	 * @param actionLabel   accent link under the description; null/blank to omit
	 * @return {@code true} the frame the link was clicked
	 */
	public static boolean render(String glyph, String title, String desc, String actionLabel) {
		ImDrawList dl = ImGui.getWindowDrawList();
		ImFont font = ImGui.getFont();
		float pad = ReplayUI.scaleUi(24);
		float gap = ReplayUI.scaleUi(6);
		float rounding = ReplayUI.scaleUi(4);
		float dashThickness = ReplayUI.scaleUi(1);
		int iconSize = ReplayUI.scaleUi(28);
		int titlePx = ReplayUI.scaleUi(13);
		int bodyPx = ReplayUI.scaleUi(12);
		int linkPx = ReplayUI.scaleUi(12);
		float maxBodyW = ReplayUI.scaleUi(360);

		float titleLineH = titlePx * LEADING_TIGHT;
		float bodyLineH = bodyPx * LEADING_NORMAL;
		float linkLineH = linkPx * LEADING_LINK;

		String glyphText = ImGuiHelper.iconOrEmpty(glyph);
		boolean hasGlyph = !glyphText.isEmpty();
		boolean hasDesc = desc != null && !desc.isBlank();
		boolean hasLink = actionLabel != null && !actionLabel.isBlank();

		float glyphW = hasGlyph ? measure(font, iconSize, glyphText) : 0f;
		float titleW = measure(font, titlePx, title);
		List<String> bodyLines = hasDesc ? wrap(font, bodyPx, desc, maxBodyW) : List.of();
		float bodyW = 0f;
		for (String l : bodyLines) {
			bodyW = Math.max(bodyW, measure(font, bodyPx, l));
		}
		float linkW = hasLink ? measure(font, linkPx, actionLabel) : 0f;
		float contentW = Math.max(Math.max(glyphW, titleW), Math.max(bodyW, linkW));
		contentW = Math.min(contentW, maxBodyW);

		// Counts the stacked pieces so the height includes one gap between each neighbouring pair.
		// The drawing code below adds a gap before the same pieces, so the two must stay in step.
		// Example with icon, title, two body lines and a link, where scaleUi returns its input: 28
		// + 15.6 + 34.8 + 12 + 3 gaps of 6 = 108.4, so boxH is 108.4 + 48 = 156.4.
		int childCount = 1 + (hasGlyph ? 1 : 0) + (bodyLines.isEmpty() ? 0 : 1) + (hasLink ? 1 : 0);
		float bodyBlockH = bodyLines.size() * bodyLineH;
		float contentH = (hasGlyph ? iconSize : 0) + titleLineH + bodyBlockH + (hasLink ? linkLineH : 0)
				+ Math.max(0, childCount - 1) * gap;

		// Fills the available width and grows past it only when the content plus padding needs
		// more.
		float boxW = Math.max(ImGui.getContentRegionAvailX(), contentW + pad * 2);
		float boxH = contentH + pad * 2;
		float x0 = ImGui.getCursorScreenPosX();
		float y0 = ImGui.getCursorScreenPosY();

		// Reserves the block's space so the cursor moves past it, and provides the hover test the
		// link relies on. Its return value is not used.
		ImGui.invisibleButton("##fr-empty", Math.max(1, boxW), Math.max(1, boxH));
		boolean blockHovered = ImGui.isItemHovered();

		float x1 = x0, y1 = y0, x2 = x0 + boxW, y2 = y0 + boxH;
		dl.addRectFilled(x1, y1, x2, y2, ReplayUIPalette.PANEL_DEEP, rounding);
		drawDashedRoundRect(dl, x1, y1, x2, y2, rounding, ReplayUIPalette.DIVIDER, dashThickness);

		float cx = x0 + boxW / 2f;
		float y = y0 + pad;

		if (hasGlyph) {
			float gx = cx - glyphW / 2f;
			dl.addText(font, iconSize, gx, y, ReplayUIPalette.TEXT_DISABLED, glyphText);
			y += iconSize + gap;
		}

		dl.addText(font, titlePx, cx - titleW / 2f, y, ReplayUIPalette.TEXT_PRIMARY, title);
		y += titleLineH;

		if (!bodyLines.isEmpty()) {
			y += gap;
			for (String l : bodyLines) {
				float lw = measure(font, bodyPx, l);
				dl.addText(font, bodyPx, cx - lw / 2f, y, ReplayUIPalette.TEXT_MUTED, l);
				y += bodyLineH;
			}
		}

		boolean clicked = false;
		if (hasLink) {
			y += gap;
			float lx = cx - linkW / 2f;
			float ly = y;
			// Requiring the block hover keeps the link inert when another window covers it. The
			// click is read from the mouse directly, so only presses inside the link rectangle
			// count.
			boolean linkHovered = blockHovered && ImGui.isMouseHoveringRect(lx, ly, lx + linkW, ly + linkLineH);
			dl.addText(font, linkPx, lx, ly, ReplayUIPalette.STATUS_INFO, actionLabel);
			if (linkHovered) {
				float ulY = ly + linkLineH - dashThickness;
				dl.addLine(lx, ulY, lx + linkW, ulY, ReplayUIPalette.STATUS_INFO, dashThickness);
				clicked = ImGui.isMouseClicked(ImGuiMouseButton.Left);
			}
		}
		return clicked;
	}

	private static float measure(ImFont font, int px, String text) {
		// Returns the text's width on a single line, because the max width is unbounded and a
		// negative wrap width turns wrapping off.
		return font.calcTextSizeAX(px, Float.MAX_VALUE, -1f, text);
	}

	/**
	 * Greedy word wrap on runs of whitespace: words join the current line while it stays within
	 * maxWidth. A single word wider than maxWidth is kept whole on its own line. Text with no
	 * words yields one empty line, which render never reaches because it skips blank descriptions.
	 */
	private static List<String> wrap(ImFont font, int px, String text, float maxWidth) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			if (line.length() == 0) {
				line.append(word);
			} else {
				String candidate = line + " " + word;
				if (measure(font, px, candidate) <= maxWidth) {
					line.append(' ').append(word);
				} else {
					lines.add(line.toString());
					line.setLength(0);
					line.append(word);
				}
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}

	/** Dashed rounded-rect outline, drawn as a polyline with alternating dash/gap. */
	private static void drawDashedRoundRect(ImDrawList dl, float x1, float y1, float x2, float y2,
			float radius, int colour, float thickness) {
		// Clamping the radius to half the shorter side keeps opposite corner arcs from crossing.
		float r = Math.max(0, Math.min(radius, Math.min(x2 - x1, y2 - y1) * 0.5f));
		List<float[]> pts = roundRectPath(x1, y1, x2, y2, r);
		if (pts.size() < 2) {
			return;
		}
		float dash = Math.max(1f, thickness * 3f);
		float gap = Math.max(1f, thickness * 3f);
		float period = dash + gap;
		// travelled carries the dash phase across segments, so the pattern continues around
		// corners instead of restarting. Example with thickness 1 (dash 3, gap 3, period 6): a
		// 10-long edge gets dashes at 0-3 and 6-9. The next edge then begins 4 into the period,
		// with 2 units of gap still to run.
		float travelled = 0f;
		for (int i = 0; i < pts.size(); i++) {
			float[] a = pts.get(i);
			// Wrapping the last vertex back to the first closes the outline.
			float[] b = pts.get((i + 1) % pts.size());
			float dx = b[0] - a[0];
			float dy = b[1] - a[1];
			float segLen = (float) Math.hypot(dx, dy);
			if (segLen <= 0) {
				continue;
			}
			float ux = dx / segLen;
			float uy = dy / segLen;
			float walked = 0f;
			while (walked < segLen) {
				float phase = travelled % period;
				boolean inDash = phase < dash;
				float remainInPhase = inDash ? (dash - phase) : (period - phase);
				float run = Math.min(remainInPhase, segLen - walked);
				if (inDash) {
					float sx = a[0] + ux * walked;
					float sy = a[1] + uy * walked;
					float ex = a[0] + ux * (walked + run);
					float ey = a[1] + uy * (walked + run);
					dl.addLine(sx, sy, ex, ey, colour, thickness);
				}
				walked += run;
				travelled += run;
			}
		}
	}

	/** Vertices approximating a rounded rect (corners polygonised). */
	private static List<float[]> roundRectPath(float x1, float y1, float x2, float y2, float r) {
		List<float[]> pts = new ArrayList<>();
		if (r <= 0) {
			pts.add(new float[] { x1, y1 });
			pts.add(new float[] { x2, y1 });
			pts.add(new float[] { x2, y2 });
			pts.add(new float[] { x1, y2 });
			return pts;
		}
		// Each arc adds steps + 1 points and starts on the vertex just added, so exactly repeated
		// vertices give zero-length segments that the dash walker skips. Angles follow screen
		// space with y pointing down, so -HALF_PI points up.
		int arcSteps = 6;
		// top-left -> top-right
		pts.add(new float[] { x1 + r, y1 });
		pts.add(new float[] { x2 - r, y1 });
		addArc(pts, x2 - r, y1 + r, r, -HALF_PI, 0f, arcSteps);
		// right down
		pts.add(new float[] { x2, y2 - r });
		addArc(pts, x2 - r, y2 - r, r, 0f, HALF_PI, arcSteps);
		// bottom right -> bottom left
		pts.add(new float[] { x1 + r, y2 });
		addArc(pts, x1 + r, y2 - r, r, HALF_PI, (float) Math.PI, arcSteps);
		// left up
		pts.add(new float[] { x1, y1 + r });
		addArc(pts, x1 + r, y1 + r, r, (float) Math.PI, (float) Math.PI + HALF_PI, arcSteps);
		return pts;
	}

	private static void addArc(List<float[]> pts, float cx, float cy, float r, float a0, float a1, int steps) {
		for (int i = 0; i <= steps; i++) {
			float t = a0 + (a1 - a0) * ((float) i / (float) steps);
			pts.add(new float[] { cx + (float) Math.cos(t) * r, cy + (float) Math.sin(t) * r });
		}
	}
}
