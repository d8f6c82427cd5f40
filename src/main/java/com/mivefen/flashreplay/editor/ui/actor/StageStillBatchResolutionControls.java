/*
 * Keeps the stage still batch's width and height in static state shared by every caller. Values
 * are seeded from the configured export resolution and edited through two ImGui scrub fields.
 * resetFromExportDefaults clamps both to 64–8192, and render passes the same bounds to scrubInt.
 * Callers can use outOfRange to check the stored pair before using it.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;

import net.minecraft.client.resources.language.I18n;

final class StageStillBatchResolutionControls {
    private static final int MIN_RESOLUTION = 64;
    private static final int MAX_RESOLUTION = 8192;

    /**
     * Holds width then height, starting at 1920×1080 until resetFromExportDefaults runs.
     */
    private static final int[] resolution = {1920, 1080};

    private StageStillBatchResolutionControls() {}

    static void resetFromExportDefaults() {
        int[] defaults = exportResolutionOrDefault();
        resolution[0] = clamp(defaults[0]);
        resolution[1] = clamp(defaults[1]);
    }

    static boolean render() {
        boolean changed = false;

        // scrubInt edits through a one-element array, and the value is copied back only when it
        // reports a change.
        int[] width = {resolution[0]};
        if (ImGuiHelper.scrubInt(I18n.get("flashreplay.actor.stage_camera.still_width"), width, 8.0F, MIN_RESOLUTION, MAX_RESOLUTION, "%d")) {
            resolution[0] = width[0];
            changed = true;
        }

        int[] height = {resolution[1]};
        if (ImGuiHelper.scrubInt(I18n.get("flashreplay.actor.stage_camera.still_height"), height, 8.0F, MIN_RESOLUTION, MAX_RESOLUTION, "%d")) {
            resolution[1] = height[0];
            changed = true;
        }

        return changed;
    }

    static boolean outOfRange() {
        return resolution[0] < MIN_RESOLUTION
                || resolution[0] > MAX_RESOLUTION
                || resolution[1] < MIN_RESOLUTION
                || resolution[1] > MAX_RESOLUTION;
    }

    static int width() {
        return resolution[0];
    }

    static int height() {
        return resolution[1];
    }

    private static int[] exportResolutionOrDefault() {
        FlashReplayConfigV1 config = FlashReplay.getConfig();
        int[] configured = config.internalExport.resolution;
        // The configured pair is used only when at least two entries exist; otherwise 1920×1080 is
        // used.
        if (configured != null && configured.length >= 2) return new int[]{configured[0], configured[1]};
        return new int[]{1920, 1080};
    }

    private static int clamp(int value) {
        return Math.max(MIN_RESOLUTION, Math.min(MAX_RESOLUTION, value));
    }
}
