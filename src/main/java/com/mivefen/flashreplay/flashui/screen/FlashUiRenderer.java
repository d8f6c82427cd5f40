/*
 * Draws the option screen for one frame from a precomputed layout: two bordered panels, then every
 * visible control row, then a fallback line when the layout holds no controls. Each row takes its
 * state from the screen state. Disabled rows use muted colours and never get a hover tint, and
 * search matches are drawn in the accent colour. Multi-row messages skip the single-line text
 * layout and are wrapped and stacked instead. Editable, enabled controls get a narrower title lane
 * and no value text.
 */
package com.mivefen.flashreplay.flashui.screen;

import com.mivefen.flashreplay.flashui.edit.FlashUiControlEditor;
import com.mivefen.flashreplay.flashui.layout.FlashUiControlLayout;
import com.mivefen.flashreplay.flashui.layout.FlashUiLayoutEngine;
import com.mivefen.flashreplay.flashui.layout.FlashUiLayoutResult;
import com.mivefen.flashreplay.flashui.layout.FlashUiRect;
import com.mivefen.flashreplay.flashui.layout.FlashUiRowTextLayout;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiControlKind;
import com.mivefen.flashreplay.flashui.model.FlashUiMessageLayout;
import com.mivefen.flashreplay.flashui.search.MatchRange;
import com.mivefen.flashreplay.flashui.theme.FlashUiDensity;
import com.mivefen.flashreplay.flashui.theme.FlashUiTheme;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class FlashUiRenderer {
    private final FlashUiControlEditor editor = new FlashUiControlEditor();
    private final FlashUiTheme theme;

    /**
     * Uses the dark theme at compact density.
     */
    public FlashUiRenderer() {
        this(FlashUiTheme.professionalDark(FlashUiDensity.COMPACT));
    }

    public FlashUiRenderer(FlashUiTheme theme) {
        this.theme = theme;
    }

    /**
     * The panels are filled first so that rows painted afterwards sit on top of the content panel.
     */
    public void render(GuiGraphics graphics, Font font, FlashUiLayoutResult layout, FlashUiScreenState state, int mouseX, int mouseY) {
        fillPanel(graphics, layout.navigationRect(), theme.panel());
        fillPanel(graphics, layout.contentRect(), theme.panelAlt());
        for (FlashUiControlLayout row : layout.rows()) {
            if (!row.visible()) {
                continue;
            }
            renderRow(graphics, font, row, isRowDisabled(row, state), mouseX, mouseY, state);
        }
        // Keyed on totalControlCount rather than visible rows, so a layout whose counted rows are
        // all hidden shows no fallback text.
        if (layout.totalControlCount() == 0) {
            graphics.drawString(font, Component.literal(state.isSearching() ? "No results" : "No options"), layout.contentRect().x() + 12, layout.contentRect().y() + 12, theme.mutedText(), false);
        }
    }

    static boolean isRowDisabled(FlashUiControlLayout row, FlashUiScreenState state) {
        return state.conditions().isDisabled(row.control());
    }

    static String valueTextFor(FlashUiControl control) {
        return valueTextFor(control, false);
    }

    /**
     * An enabled editable control returns an empty value, so no value text is drawn. A disabled
     * editable control, like any non-editable one, shows its displayValue as plain text.
     */
    static String valueTextFor(FlashUiControl control, boolean resolverDisabled) {
        FlashUiControlEditor editor = new FlashUiControlEditor();
        return !resolverDisabled && editor.isEditable(control) ? "" : editor.displayValue(control);
    }

    /**
     * For an enabled editable control, the width shrinks to the text lane from
     * FlashUiControlWidgetFactory while x, y and height stay the same; otherwise the whole row is
     * returned.
     */
    static FlashUiRect titleTextRect(FlashUiControl control, FlashUiRect rect, boolean disabled) {
        boolean editableWidget = !disabled && new FlashUiControlEditor().isEditable(control);
        return editableWidget
            ? new FlashUiRect(rect.x(), rect.y(), FlashUiControlWidgetFactory.textLaneWidth(rect), rect.height())
            : rect;
    }

    private void renderRow(GuiGraphics graphics, Font font, FlashUiControlLayout row, boolean disabled, int mouseX, int mouseY, FlashUiScreenState state) {
        FlashUiRect rect = row.rowRect();
        FlashUiControl control = row.control();
        // Bounds are half-open, so a pointer exactly at rect.right() or rect.bottom() is not
        // hovering.
        boolean hovered = !disabled && mouseX >= rect.x() && mouseX < rect.right() && mouseY >= rect.y() && mouseY < rect.bottom();
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), disabled ? theme.rowDisabled() : hovered ? theme.controlHover() : theme.row());
        FlashUiMessageLayout messageLayout = control.messageLayout();
        // Only MESSAGE controls with more than one allowed row take this path; a maxRows of 1 or a
        // null layout falls through to the single-line rendering.
        if (control.kind() == FlashUiControlKind.MESSAGE && messageLayout != null && messageLayout.maxRows() > 1) {
            renderMultiRowMessage(graphics, font, rect, control.title(), messageLayout, disabled);
            return;
        }
        FlashUiRect textRect = titleTextRect(control, rect, disabled);
        MatchRange highlight = state.searchHighlightFor(control);
        FlashUiRowTextLayout textLayout = FlashUiRowTextLayout.from(
            textRect,
            control.title().getString(),
            valueTextFor(control, disabled),
            control.description() == null ? null : control.description().getString(),
            highlight,
            font::width
        );
        // A description needs both non-blank text and a row at least 28 pixels tall. Without it,
        // the title is centred vertically: a 20-pixel row with a 9-pixel line gives textY = y + 5.
        boolean showDescription = !textLayout.description().isBlank() && rect.height() >= 28;
        int textY = showDescription ? rect.y() + 4 : rect.y() + Math.max(0, (rect.height() - font.lineHeight) / 2);
        // A start and end of -1 make drawRowStringHighlighted draw the text in one colour.
        drawRowStringHighlighted(graphics, font, textLayout.title(), textLayout.titleX(), textY, disabled ? theme.mutedText() : theme.text(),
            textLayout.hasTitleHighlight() ? textLayout.titleHighlightStart() : -1,
            textLayout.hasTitleHighlight() ? textLayout.titleHighlightEnd() : -1);
        if (!textLayout.value().isBlank()) {
            drawRowString(graphics, font, textLayout.value(), textLayout.valueX(), textY, theme.valueText());
        }
        if (showDescription) {
            // The description starts one line plus 6 pixels below the row top, so with a 9-pixel
            // line it sits at y + 15, under the title at y + 4.
            drawRowStringHighlighted(graphics, font, textLayout.description(), textLayout.descriptionX(), rect.y() + font.lineHeight + 6, theme.mutedText(),
                textLayout.hasDescriptionHighlight() ? textLayout.descriptionHighlightStart() : -1,
                textLayout.hasDescriptionHighlight() ? textLayout.descriptionHighlightEnd() : -1);
        }
    }

    private void renderMultiRowMessage(GuiGraphics graphics, Font font, FlashUiRect rect, Component title, FlashUiMessageLayout layout, boolean disabled) {
        // Leaves 6 pixels on each side, and never drops below 1 so split always gets a positive
        // width.
        int innerWidth = Math.max(1, rect.width() - 12);
        List<FormattedCharSequence> wrapped = font.split(title, innerWidth);
        // Wrapped lines beyond maxRows are dropped.
        int lineCount = Math.min(layout.maxRows(), wrapped.size());
        int lineStride = FlashUiLayoutEngine.MESSAGE_LINE_HEIGHT;
        // The block is centred vertically; if it is taller than the row, the offset clamps to 0
        // and it starts at the top.
        int startY = rect.y() + Math.max(0, (rect.height() - lineCount * lineStride) / 2);
        int color = disabled ? theme.mutedText() : theme.text();
        for (int i = 0; i < lineCount; i++) {
            FormattedCharSequence line = wrapped.get(i);
            // Centred lines are placed by their measured width; other lines use the same 6-pixel
            // inset as innerWidth.
            int lineX = layout.centered()
                ? rect.x() + Math.max(0, (rect.width() - font.width(line)) / 2)
                : rect.x() + 6;
            graphics.drawString(font, line, lineX, startY + i * lineStride, color, false);
        }
    }

    private void drawRowString(GuiGraphics graphics, Font font, String text, int x, int y, int color) {
        graphics.drawString(font, text, x, y, color, false);
    }

    private void drawRowStringHighlighted(GuiGraphics graphics, Font font, String text, int x, int y, int color, int start, int end) {
        // Invalid or empty ranges draw plain text. An end past the text is clamped, so "Volume"
        // with start 2 and end 10 splits into "Vo", "lume" and an empty tail.
        if (start < 0 || end <= start || start >= text.length()) {
            drawRowString(graphics, font, text, x, y, color);
            return;
        }
        int clampedEnd = Math.min(end, text.length());
        String before = text.substring(0, start);
        String matched = text.substring(start, clampedEnd);
        String after = text.substring(clampedEnd);
        int cursorX = x;
        if (!before.isEmpty()) {
            drawRowString(graphics, font, before, cursorX, y, color);
            // Each segment advances by its measured width, so the three pieces sit flush and read
            // as one string.
            cursorX += font.width(before);
        }
        drawRowString(graphics, font, matched, cursorX, y, theme.accent());
        cursorX += font.width(matched);
        if (!after.isEmpty()) {
            drawRowString(graphics, font, after, cursorX, y, color);
        }
    }

    /**
     * Fills the rect, then draws 1-pixel border strips along the inside of each edge.
     */
    private void fillPanel(GuiGraphics graphics, FlashUiRect rect, int color) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), color);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, theme.border());
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), theme.border());
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), theme.border());
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), theme.border());
    }
}
