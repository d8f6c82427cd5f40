/*
 * Draws black bars over the GUI during replay so that the visible area matches a chosen aspect
 * ratio. render checks the replay and editor state, gets the ratio from the current ReplayVisuals
 * through targetRatio, asks plan for bar rectangles sized to the GUI, and fills each one. plan
 * does no drawing and returns an empty list whenever no bar is needed.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.LetterboxRatio;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

public final class LetterboxRenderer {
    private static final int BAR_COLOR = 0xFF000000;
    public static final float MIN_CUSTOM_RATIO = 0.1f, MAX_CUSTOM_RATIO = 10f;

    private LetterboxRenderer() {}

    /**
     * NaN, infinities and values outside the custom range give null; 2.3333 gives "2.33:1".
     */
    public static String formatAspectRatio(float ratio) {
        if (!Float.isFinite(ratio) || ratio < MIN_CUSTOM_RATIO || ratio > MAX_CUSTOM_RATIO) return null;
        return String.format(Locale.ROOT, "%.2f:1", ratio);
    }

    record Bar(int x1, int y1, int x2, int y2) {}
    record LetterboxPlan(List<Bar> bars) {}

    /**
     * A frame wider than the target gets bars left and right, a taller one gets bars top and
     * bottom. For 1920x1080 at 2.0 the frame ratio is 1.78, so the kept height is 960, each bar is
     * 60, and the bars span rows 0 to 60 and 1020 to 1080. The halving rounds down, so a leftover
     * of one pixel gives no bars.
     */
    static LetterboxPlan plan(float targetRatio, int frameWidth, int frameHeight) {
        if (targetRatio <= 0f || frameWidth <= 0 || frameHeight <= 0) return new LetterboxPlan(List.of());
        float frameRatio = (float) frameWidth / frameHeight;
        if (frameRatio > targetRatio) {
            int keptWidth = Math.round(frameHeight * targetRatio);
            int bar = (frameWidth - keptWidth) / 2;
            if (bar <= 0) return new LetterboxPlan(List.of());
            return new LetterboxPlan(List.of(new Bar(0, 0, bar, frameHeight), new Bar(frameWidth - bar, 0, frameWidth, frameHeight)));
        }
        if (frameRatio < targetRatio) {
            int keptHeight = Math.round(frameWidth / targetRatio);
            int bar = (frameHeight - keptHeight) / 2;
            if (bar <= 0) return new LetterboxPlan(List.of());
            return new LetterboxPlan(List.of(new Bar(0, 0, frameWidth, bar), new Bar(0, frameHeight - bar, frameWidth, frameHeight)));
        }
        return new LetterboxPlan(List.of());
    }

    /**
     * OFF maps to 0, which render takes as "draw nothing"; custom ratios are clamped to 0.1 to 10.
     */
    static float targetRatio(ReplayVisuals visuals) {
        var ratio = visuals.letterboxRatio;
        if (ratio == LetterboxRatio.OFF) return 0f;
        if (ratio == LetterboxRatio.CUSTOM) return Math.clamp(visuals.letterboxCustomRatio, MIN_CUSTOM_RATIO, MAX_CUSTOM_RATIO);
        return ratio.aspectRatio();
    }

    public static void render(GuiGraphics guiGraphics) {
        if (!FlashReplay.isInReplay()) return;
        // Bars show only while the replay UI is open or an export is running.
        if (!ReplayUI.isActive() && !FlashReplay.isExporting()) return;
        EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) return;
        float targetRatio = targetRatio(editorState.replayVisuals);
        if (targetRatio <= 0f) return;
        var plan = plan(targetRatio, guiGraphics.guiWidth(), guiGraphics.guiHeight());
        for (var bar : plan.bars()) guiGraphics.fill(bar.x1(), bar.y1(), bar.x2(), bar.y2(), BAR_COLOR);
    }
}
