package com.mivefen.flashreplay;

import com.mivefen.flashreplay.exporting.ExportFilenameTemplateContext;
import com.mivefen.flashreplay.exporting.ExportFilenameTemplateResolver;
import com.mivefen.flashreplay.util.CameraLensMath;
import com.mivefen.flashreplay.util.ComponentTextInspection;
import com.mivefen.flashreplay.util.TimelineSnapSelector;
import com.mivefen.flashreplay.util.TimelineTimeCodec;

import java.time.LocalDateTime;

import net.minecraft.network.chat.Component;

/**
 * Short names for the helpers in util and exporting that the editor windows call.
 */
public final class Utils {

    /**
     * Counts the exports started in this session; the export windows raise it and the filename
     * template reads it as %seq%.
     */
    public static int exportSequenceCount;

    private Utils() {
    }

    public static float fovToFocalLength(float fovDegrees) {
        return CameraLensMath.focalLengthFromFov(fovDegrees);
    }

    public static float focalLengthToFov(float focalLength) {
        return CameraLensMath.fovFromFocalLength(focalLength);
    }

    public static boolean isComponentEmpty(Component component) {
        return ComponentTextInspection.isVisuallyEmpty(component);
    }

    public static TimelineSnapSelector.Side findClosest(float pointer, float leftAnchor, float rightAnchor, float pickRadius) {
        return TimelineSnapSelector.sideFor(pointer, leftAnchor, rightAnchor, pickRadius);
    }

    /**
     * keyframeSize is the half-width of a drawn keyframe, so it is the pick radius.
     */
    public static <T> T chooseClosest(float pointer, float leftAnchor, T leftValue, float rightAnchor, T rightValue, int keyframeSize) {
        return TimelineSnapSelector.pick(pointer, leftAnchor, leftValue, rightAnchor, rightValue, keyframeSize);
    }

    public static String timeInTicksToString(int ticks) {
        return TimelineTimeCodec.formatTicks(ticks);
    }

    public static String timeInSecondsToString(int seconds) {
        return TimelineTimeCodec.formatSeconds(seconds);
    }

    /**
     * Without a replay context every name resolves to "unknown"; date, time and sequence are
     * filled in.
     */
    public static String resolveFilenameTemplate(String template) {
        return resolveFilenameTemplate(template, new ExportFilenameTemplateContext(
                LocalDateTime.now(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                "v" + exportSequenceCount,
                exportSequenceCount
        ));
    }

    public static String resolveFilenameTemplate(String template, ExportFilenameTemplateContext context) {
        return ExportFilenameTemplateResolver.resolve(template, context);
    }
}
