/*
 * Holds one stream's properties as parsed from ffprobe's JSON. Only codecType is a plain value;
 * every other component is an Optional variant, so a stream can describe video fields, audio
 * fields or neither.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

public record FfprobeStream(
    String codecType,
    Optional<String> codecName,
    OptionalInt width,
    OptionalInt height,
    OptionalDouble frameRate,
    OptionalDouble durationSeconds,
    OptionalLong frameCount,
    Optional<String> pixelFormat,
    Optional<String> colorPrimaries,
    Optional<String> colorTransfer,
    Optional<String> colorSpace,
    Optional<String> colorRange,
    OptionalInt sampleRate,
    OptionalInt channels
) {
    /**
     * Each Optional component passed as null becomes its empty form, so those accessors never
     * return null. For example, a null width becomes OptionalInt.empty(). codecType is passed
     * through unchanged, even when it is null.
     */
    public FfprobeStream {
        codecName = codecName == null ? Optional.empty() : codecName;
        width = width == null ? OptionalInt.empty() : width;
        height = height == null ? OptionalInt.empty() : height;
        frameRate = frameRate == null ? OptionalDouble.empty() : frameRate;
        durationSeconds = durationSeconds == null ? OptionalDouble.empty() : durationSeconds;
        frameCount = frameCount == null ? OptionalLong.empty() : frameCount;
        pixelFormat = pixelFormat == null ? Optional.empty() : pixelFormat;
        colorPrimaries = colorPrimaries == null ? Optional.empty() : colorPrimaries;
        colorTransfer = colorTransfer == null ? Optional.empty() : colorTransfer;
        colorSpace = colorSpace == null ? Optional.empty() : colorSpace;
        colorRange = colorRange == null ? Optional.empty() : colorRange;
        sampleRate = sampleRate == null ? OptionalInt.empty() : sampleRate;
        channels = channels == null ? OptionalInt.empty() : channels;
    }
}
