/*
 * Draws collapsible section headers for an ImGui panel, each a plain collapsing header overlaid
 * with a coloured tick bar and an uppercase, letter-spaced title, with an optional rounded,
 * bordered card around the section. All four begin methods go through drawHeader, which stores the
 * header rectangle in shared static state so that brandedSectionTrailingSmallButton can place a
 * button on the header drawn most recently. A card section splits the draw list into two channels
 * and pushes an OpenCard onto a stack. Each card then needs exactly one endBrandedSection call,
 * which pops it, paints the background beneath the content already drawn and merges the channels.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImFont;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.flag.ImGuiTreeNodeFlags;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

final class ImGuiHelperSection {

    /**
     * Used both to measure the icon gap in drawTitle and to build labels in composeSectionLabel,
     * so both layouts space the icon the same way.
     */
    static final String ICON_LABEL_GAP = "  ";

    private static final int HEADER_HEIGHT = 26;
    private static final int HEADER_PAD_LEFT = 10;
    private static final int SECTION_CHROME_RIGHT_GUTTER = 8;
    private static final int CARD_RADIUS = 4;
    private static final int TITLE_FONT_PX = 11;
    private static final float TITLE_TRACKING_EM = .07f;
    private static final int BODY_PADDING = 8;

    /**
     * Holds the cards begun but not yet ended. drawHeader pushes to the head and endBrandedSection
     * polls the head, so nested cards close innermost first.
     */
    private static final Deque<OpenCard> OPEN_CARDS = new ArrayDeque<>();

    private record HeaderRect(float left, float right, float top, float bottom) {}
    /**
     * Stays null until the first header is drawn. Every header overwrites it and nothing clears
     * it, so the trailing button attaches to whichever header was drawn last.
     */
    private static HeaderRect lastHeaderRect = null;

    private record OpenCard(ImDrawList drawList, float cardLeft, float cardRight,
                            float cardTop, float bodyTop, boolean open) {}

    private ImGuiHelperSection() {}

    static boolean beginBrandedSection(String id, String label, String iconGlyph, boolean defaultOpen) {
        return drawHeader(id, label, iconGlyph, defaultOpen, false, false);
    }

    static boolean beginBrandedSection(String id, String label, String iconGlyph, boolean defaultOpen, boolean danger) {
        return drawHeader(id, label, iconGlyph, defaultOpen, false, danger);
    }

    static boolean beginBrandedSectionCard(String id, String label, String iconGlyph, boolean defaultOpen) {
        return drawHeader(id, label, iconGlyph, defaultOpen, true, false);
    }

    static boolean beginBrandedSectionCard(String id, String label, String iconGlyph, boolean defaultOpen, boolean danger) {
        return drawHeader(id, label, iconGlyph, defaultOpen, true, danger);
    }

    /**
     * Subtracts the scaled gutter and floors the result at 1, so a zero or negative width still
     * gives a drawable rectangle. For example, 300 available at scale 1 gives 292, and 5 available
     * gives 1.
     */
    static float sectionChromeWidth(float availableWidth) {
        return Math.max(1f, availableWidth - ReplayUI.scaleUi(SECTION_CHROME_RIGHT_GUTTER));
    }

    static float sectionChromeRight(float left) {
        return left + sectionChromeWidth(ImGui.getContentRegionAvailX());
    }

    private static boolean drawHeader(String id, String label, String iconGlyph, boolean defaultOpen, boolean card, boolean danger) {
        int flags = ImGuiTreeNodeFlags.SpanAvailWidth;
        if(defaultOpen) flags |= ImGuiTreeNodeFlags.DefaultOpen;

        // The spacing comes before the cursor is read, so the card top starts below the gap.
        ImGui.spacing();

        ImDrawList drawList = ImGui.getWindowDrawList();
        float cardLeft = ImGui.getCursorScreenPosX();
        float cardTop = ImGui.getCursorScreenPosY();
        float cardRight = sectionChromeRight(cardLeft);

        // Header and body draw into channel 1, leaving channel 0 empty for endBrandedSection. The
        // background it paints later therefore ends up beneath the content even though it is drawn
        // afterwards.
        if(card) {
            drawList.channelsSplit(2);
            drawList.channelsSetCurrent(1);
        }

        int tickColor = danger ? ReplayUIPalette.STATUS_ERROR : ReplayUIPalette.HEADER;
        int titleColor = danger ? ReplayUIPalette.STATUS_ERROR : ReplayUIPalette.TEXT_PRIMARY;
        String display = label==null ? "" : label.toUpperCase(Locale.ROOT);

        float fontSize = ImGui.getFontSize();
        // Centres the font inside the header height. A height of 26 with a 16 px font gives 5 px
        // above and below, and the padding is clamped to 0 when the font is taller than the
        // header.
        float framePadY = Math.max(0f, (ReplayUI.scaleUi(HEADER_HEIGHT) - fontSize) / 2f);
        float framePadX = ReplayUI.scaleUi(HEADER_PAD_LEFT);
        ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, framePadX, framePadY);
        ImGui.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.TEXT_MUTED);
        ImGui.pushStyleColor(ImGuiCol.Header, ReplayUIPalette.PANEL_BG);
        ImGui.pushStyleColor(ImGuiCol.HeaderHovered, ReplayUIPalette.PANEL_RAISED);
        ImGui.pushStyleColor(ImGuiCol.HeaderActive, ReplayUIPalette.PANEL_RAISED);
        // Everything after "###" is only the ID, so ImGui shows no label and drawTitle paints the
        // title by hand. The ID stays stable whatever the displayed label is.
        boolean open = ImGui.collapsingHeader("###" + id, flags);
        // Pops the four colours pushed above.
        ImGui.popStyleColor(4);
        ImGui.popStyleVar();

        // The item rectangle is read straight after collapsingHeader, while the header is still
        // the last item.
        float headerTop = ImGui.getItemRectMinY();
        float headerBottom = ImGui.getItemRectMaxY();
        lastHeaderRect = new HeaderRect(cardLeft, cardRight, headerTop, headerBottom);

        // The tick is a bar 3 scaled pixels wide down the left edge of the header.
        drawList.addRectFilled(cardLeft, headerTop, cardLeft + ReplayUI.scaleUi(3), headerBottom, tickColor);
        drawTitle(drawList, iconGlyph, display, titleColor, cardLeft + framePadX, headerTop, headerBottom, fontSize);

        float bodyTop = headerBottom;
        // The card is pushed even when it is collapsed, so endBrandedSection must still be called;
        // it then skips undoing the indent and item width, which were never pushed.
        if(card) OPEN_CARDS.push(new OpenCard(drawList, cardLeft, cardRight, cardTop, bodyTop, open));
        if(open) {
            if(!card) {
                float inset = ReplayUI.scaleUi(4);
                drawList.addLine(cardLeft + inset, bodyTop, cardRight - inset, bodyTop, ReplayUIPalette.BORDER, ReplayUI.scaleUi(1));
            } else {
                // These are undone in endBrandedSection, which only cards are paired with.
                ImGui.indent(ReplayUI.scaleUi(BODY_PADDING));
                ImGui.pushItemWidth(-ReplayUI.scaleUi(BODY_PADDING));
            }
            ImGui.spacing();
        }
        return open;
    }

    /**
     * Right-aligns a small button inside the last drawn header and restores the cursor afterwards,
     * so the layout that follows is not shifted. It returns false when no header has been drawn
     * yet. For example, with a header right edge of 400, a gutter of 8 and the minimum width of
     * 54, x is 338; a 26-high header with a 20-high button gives y = top + 3.
     */
    static boolean brandedSectionTrailingSmallButton(String label) {
        HeaderRect header = lastHeaderRect;
        if(header == null) return false;

        float oldX = ImGui.getCursorScreenPosX();
        float oldY = ImGui.getCursorScreenPosY();
        float buttonHeight = ReplayUI.scaleUi(20);
        float buttonWidth = Math.max(ReplayUI.scaleUi(54), ImGui.calcTextSizeX(visibleButtonLabel(label)) + ReplayUI.scaleUi(16));
        float x = header.right - ReplayUI.scaleUi(SECTION_CHROME_RIGHT_GUTTER) - buttonWidth;
        float y = header.top + Math.max(0f, (header.bottom - header.top - buttonHeight) * .5f);

        ImGui.setCursorScreenPos(x, y);
        boolean changed = ReplayUIButtons.secondarySmallButton(label);
        ImGui.setCursorScreenPos(oldX, oldY);
        return changed;
    }

    /**
     * Cuts the text at the first "##", which ImGui treats as a hidden ID suffix, so the button
     * width reflects only the shown text; "Reset##cam" becomes "Reset".
     */
    private static String visibleButtonLabel(String label) {
        String visible = label == null ? "" : label;
        int idStart = visible.indexOf("##");
        return idStart >= 0 ? visible.substring(0, idStart) : visible;
    }

    /**
     * Leaves a caret slot of font size plus 2 scaled pixels, then draws the icon at full font size
     * and the title at the scaled title size, both centred on the header midpoint.
     */
    private static void drawTitle(ImDrawList drawList, String iconGlyph, String display, int titleColor, float startX, float headerTop, float headerBottom, float fontSize) {
        boolean hasIcon = iconGlyph != null && !iconGlyph.isEmpty();
        boolean hasTitle = display != null && !display.isEmpty();
        if(!hasIcon && !hasTitle) return;

        ImFont font = ImGui.getFont();
        float caretSlot = fontSize + ReplayUI.scaleUi(2);
        float x = startX + caretSlot;
        float headerMid = (headerTop + headerBottom) * .5f;

        if(hasIcon) {
            float iconTop = headerMid - fontSize * .5f;
            drawList.addText(font, (int)fontSize, x, iconTop, titleColor, iconGlyph);
            // The advance is the icon width plus the width of the gap string, both measured in the
            // current font.
            x += ImGui.calcTextSizeX(iconGlyph)
                    + ImGui.calcTextSizeX(ICON_LABEL_GAP);
        }

        if(!hasTitle) return;

        int titlePx = ReplayUI.scaleUi(TITLE_FONT_PX);
        float titleTop = headerMid - titlePx * .5f;
        // Extra spacing added after each letter; at 11 px this is 0.77 px.
        float tracking = titlePx * TITLE_TRACKING_EM;

        int len = display.length();
        // Each character is drawn and measured separately so the tracking can be inserted between
        // letters.
        for(int i = 0; i < len; i++) {
            String glyph = display.substring(i, i + 1);
            drawList.addText(font, titlePx, x, titleTop, titleColor, glyph);
            x += ImGui.calcTextSizeX(glyph, titlePx) + tracking;
        }
    }

    /**
     * Ends the most recently begun card and does nothing when no card is open.
     */
    static void endBrandedSection() {
        OpenCard section = OPEN_CARDS.poll();
        if(section==null) return;

        ImDrawList drawList = section.drawList;
        // The indent and item width were pushed only when the card opened, so they are undone only
        // in that case.
        if(section.open) {
            ImGui.spacing();
            ImGui.popItemWidth();
            ImGui.unindent(ReplayUI.scaleUi(BODY_PADDING));
        }

        float rounding = ReplayUI.scaleUi(CARD_RADIUS);
        float thickness = ReplayUI.scaleUi(1);
        // Clamping to bodyTop means a collapsed card covers just its header.
        float cardBottom = Math.max(section.bodyTop, ImGui.getCursorScreenPosY());

        // The fill and border go into channel 0, which channelsMerge composes beneath the header
        // and body in channel 1.
        drawList.channelsSetCurrent(0);
        drawList.addRectFilled(section.cardLeft, section.cardTop, section.cardRight, cardBottom, ReplayUIPalette.PANEL_BG, rounding);
        // The divider is drawn only when the body has some height, and it is inset from each side
        // by the corner radius.
        if(section.open&&cardBottom>section.bodyTop) drawList.addLine(section.cardLeft + rounding, section.bodyTop, section.cardRight - rounding, section.bodyTop, ReplayUIPalette.BORDER, thickness);
        drawList.addRect(section.cardLeft, section.cardTop, section.cardRight, cardBottom, ReplayUIPalette.BORDER, rounding, 0, thickness);
        drawList.channelsMerge();
    }

    /**
     * Builds "icon  label###id"; for example, icon "X", label "Camera" and id "cam" give "X
     * Camera###cam". A null or blank id is rejected because the text after "###" alone determines
     * the ImGui ID.
     */
    static String composeSectionLabel(String iconGlyph, String label, String id) {
        if(id==null||id.isBlank()) throw new IllegalArgumentException("section id must be a stable non-blank identifier");
        String display = label==null ? "" : label;
        if(iconGlyph!=null&&!iconGlyph.isEmpty()) display = iconGlyph + ICON_LABEL_GAP + display;
        return display + "###" + id;
    }
}
