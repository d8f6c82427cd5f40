package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.DialogueCue;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the dialogue captions visible at the current replay tick, centered near the bottom of
 * the screen.
 *
 * <p>The lines are wrapped to a fraction of the screen width so text never runs off-screen. The
 * wrapped lines of an unchanged cue are cached per cue. Multiple captions visible at once are all
 * drawn, separated by a blank line.
 */
public final class DialogueCaptionRenderer {

    /** Max wrap width as a fraction of the screen width. */
    private static final double WRAP_WIDTH_FRACTION = 0.60;
    private static final int MAX_WRAP_WIDTH = 480;
    private static final int MIN_WRAP_WIDTH = 60;

    /**
     * Total budget of rows (wrapped lines plus blank separators) emitted for the active captions
     * combined.
     */
    private static final int MAX_TOTAL_LINES = 12;

    private static final int BOTTOM_MARGIN = 32;
    private static final int VERTICAL_PADDING = 2;
    private static final int HORIZONTAL_PADDING = 4;

    private static final int BACKGROUND_COLOR = 0xB3000000;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /** Gold bold for the speaker prefix so it reads as a distinct "name:" header. */
    private static final Style SPEAKER_STYLE =
            Style.EMPTY.withColor(TextColor.fromRgb(0xD7A84B)).withBold(true);

    /**
     * Per-cue wrapped-line cache, keyed by cue identity. An entry is reused only while its text,
     * speaker name and wrap width still match. Entries are pruned each frame against the
     * currently-active cue list (see {@link #wrapCues}), so a removed cue does not leak.
     */
    private static final Map<DialogueCue, WrapCacheEntry> WRAP_CACHE =
            new IdentityHashMap<>();

    private DialogueCaptionRenderer() {}

    /**
     * Draw every dialogue caption visible at the current replay tick. No-op outside a replay, or
     * when neither the editor UI is active nor an export is running.
     */
    public static void render(GuiGraphics guiGraphics) {
        if (!FlashReplay.isInReplay()) {
            return;
        }
        if (!ReplayUI.isActive() && !FlashReplay.isExporting()) {
            return;
        }

        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            return;
        }

        int tick = currentTick();
        if (tick < 0) {
            return;
        }

        var active = editorState.getActiveDialogueCues(tick);
        if (active.isEmpty()) {
            // Cleared here because wrapCues, which normally prunes the cache, is not reached when
            // nothing is active.
            if (!WRAP_CACHE.isEmpty()) {
                WRAP_CACHE.clear();
            }
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int screenWidth = guiGraphics.guiWidth();
        int screenHeight = guiGraphics.guiHeight();
        // The product is cast to long to select the integer overload of Math.clamp, truncating
        // toward zero. Example: width 1000 gives 600, clamped to 480. Width 80 gives 48, raised to
        // 60.
        int wrapWidth = Math.clamp((long) (screenWidth * WRAP_WIDTH_FRACTION), MIN_WRAP_WIDTH, MAX_WRAP_WIDTH);

        List<FormattedCharSequence> lines = wrapCues(font, active, wrapWidth);
        if (lines.isEmpty()) {
            return;
        }
        drawLines(guiGraphics, font, lines, screenWidth, screenHeight);
    }

    /** Wrap every active cue into one centered line list, inserting a blank separator line between cues. */
    private static List<FormattedCharSequence> wrapCues(Font font, List<DialogueCue> cues, int wrapWidth) {
        // Drop cache entries whose cue is no longer active, compared by identity.
        WRAP_CACHE.keySet().removeIf(cached -> !containsIdentity(cues, cached));
        List<FormattedCharSequence> out = new ArrayList<>();
        // Counted up front so each cue can reserve rows for the renderable cues after it.
        int renderableCues = countRenderable(cues);
        if (renderableCues == 0) {
            return out;
        }
        int drawn = 0;
        boolean first = true;
        // Renderable cues not yet wrapped; the loop consumes one per renderable cue.
        int remainingRenderable = renderableCues;
        for (DialogueCue cue : cues) {
            List<FormattedCharSequence> cueLines = wrappedLinesFor(font, cue, wrapWidth);
            if (cueLines.isEmpty()) {
                // No renderable text: add no blank, leave no visual hole, and do not decrement remaining.
                continue;
            }
            // Decremented before the reservation is computed, so the current cue does not reserve
            // rows for itself.
            remainingRenderable--;
            // Budget after reserving one separator + one visible line for every renderable cue that
            // will still be wrapped.
            int reservedForLaterCues = remainingRenderable * 2;
            // Example with three renderable cues. The first reserves 4 rows and gets 12 - 0 - 4 =
            // 8. The second has budget 12 - 8 - 2 = 2: its separator plus one line. The third has
            // budget 2: separator plus one line, for 12 rows in total.
            int budget = MAX_TOTAL_LINES - drawn - reservedForLaterCues;
            if (budget <= 0) {
                break;
            }
            if (!first) {
                out.add(FormattedCharSequence.EMPTY);
                drawn++;
                // That blank consumed the remaining budget: stop rather than emit a separator with no line.
                if (--budget <= 0) {
                    return out;
                }
            }
            first = false;
            // Stop once the total row limit or this cue's budget is used up.
            for (FormattedCharSequence line : cueLines) {
                out.add(line);
                drawn++;
                budget--;
                // The drawn check stops the loop once the overall cap is reached, even if this
                // cue's budget would still allow more.
                if (drawn >= MAX_TOTAL_LINES || budget <= 0) {
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Uses reference equality to match the IdentityHashMap keys, so distinct but equal cues keep
     * separate cache entries.
     */
    private static boolean containsIdentity(List<DialogueCue> cues, DialogueCue target) {
        for (DialogueCue cue : cues) {
            if (cue == target) {
                return true;
            }
        }
        return false;
    }

    /** Count cues that have at least one non-blank character to render. */
    private static int countRenderable(List<DialogueCue> cues) {
        int n = 0;
        for (DialogueCue cue : cues) {
            if (cue != null && cue.text != null && !cue.text.isBlank()) {
                n++;
            }
        }
        return n;
    }

    private static List<FormattedCharSequence> wrappedLinesFor(Font font, @Nullable DialogueCue cue, int wrapWidth) {
        // Must agree with countRenderable. A cue counted there but returning no lines here would
        // leave rows reserved that no cue ever uses.
        if (cue == null || cue.text == null || cue.text.isBlank()) {
            return List.of();
        }
        // The speaker name is resolved every frame and is part of the cache check, so a renamed
        // speaker causes the cue to be wrapped again.
        String speakerName = DialogueSpeaker.displayName(cue.speaker());
        WrapCacheEntry cached = WRAP_CACHE.get(cue);
        if (cached != null && cached.matches(cue.text, speakerName, wrapWidth)) {
            return cached.lines;
        }
        List<FormattedCharSequence> lines = computeWrappedLines(font, cue.text, speakerName, wrapWidth);
        // The cached list is the same instance that is returned. wrapCues only copies its elements
        // into out and never modifies it.
        WRAP_CACHE.put(cue, new WrapCacheEntry(cue.text, speakerName, wrapWidth, lines));
        return lines;
    }

    /**
     * Cache entry holding the inputs used to produce {@code lines} so a hit can be validated
     * cheaply.
     */
    private static final class WrapCacheEntry {
        private final String text;
        @Nullable
        private final String speakerName;
        private final int wrapWidth;
        private final List<FormattedCharSequence> lines;

        WrapCacheEntry(String text,
                       @Nullable String speakerName,
                       int wrapWidth,
                       List<FormattedCharSequence> lines) {
            this.text = text;
            this.speakerName = speakerName;
            this.wrapWidth = wrapWidth;
            this.lines = lines;
        }

        boolean matches(String otherText, @Nullable String otherSpeakerName, int otherWrapWidth) {
            return wrapWidth == otherWrapWidth
                    && text.equals(otherText)
                    && Objects.equals(speakerName, otherSpeakerName);
        }
    }

    private static List<FormattedCharSequence> computeWrappedLines(Font font,
                                                                   String text,
                                                                   @Nullable String speakerName,
                                                                   int wrapWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, but the loop skips them. The speaker prefix
        // therefore lands on the first non-empty paragraph.
        String[] paragraphs = text.split("\n", -1);
        boolean firstParagraph = true;
        for (String paragraph : paragraphs) {
            // Empty paragraphs (blank lines in the source text) produce no rows.
            if (paragraph.isEmpty()) {
                continue;
            }
            Component paragraphText;
            if (firstParagraph && speakerName != null) {
                paragraphText = Component.empty()
                        .append(Component.literal(speakerName + ": ").withStyle(SPEAKER_STYLE))
                        .append(Component.literal(paragraph));
            } else {
                paragraphText = Component.literal(paragraph);
            }
            lines.addAll(font.split(paragraphText, wrapWidth));
            firstParagraph = false;
        }
        return lines;
    }

    private static void drawLines(GuiGraphics guiGraphics,
                                  Font font,
                                  List<FormattedCharSequence> lines,
                                  int screenWidth,
                                  int screenHeight) {
        // Adds one pixel of spacing between rows.
        int lineHeight = font.lineHeight + 1;
        int blockHeight = lines.size() * lineHeight;
        // The block is anchored to the bottom margin, so extra lines grow upward.
        int blockBottom = screenHeight - BOTTOM_MARGIN;
        int blockTop = blockBottom - blockHeight;

        int maxLineWidth = 0;
        for (FormattedCharSequence line : lines) {
            maxLineWidth = Math.max(maxLineWidth, font.width(line));
        }

        int centerX = screenWidth / 2;
        // The background is sized to the widest line plus HORIZONTAL_PADDING on each side. Each
        // line is then centered on the same centerX.
        int bgLeft = centerX - maxLineWidth / 2 - HORIZONTAL_PADDING;
        int bgRight = centerX + maxLineWidth / 2 + HORIZONTAL_PADDING;
        int bgTop = blockTop - VERTICAL_PADDING;
        int bgBottom = blockBottom + VERTICAL_PADDING;
        guiGraphics.fill(bgLeft, bgTop, bgRight, bgBottom, BACKGROUND_COLOR);

        int y = blockTop;
        for (FormattedCharSequence line : lines) {
            int x = centerX - font.width(line) / 2;
            guiGraphics.drawString(font, line, x, y, TEXT_COLOR, true);
            y += lineHeight;
        }
    }

    /**
     * Returns -1 without a replay server, which render treats as nothing to draw.
     */
    private static int currentTick() {
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer == null) {
            return -1;
        }
        return replayServer.getReplayTick();
    }
}
