/*
 * Parses ffprobe-style JSON into a list of streams plus the container's duration and size.
 * Missing, null, blank or unparsable fields are left empty instead of failing. Every field passes
 * through optionalString and then a type-specific parse helper, so one bad value empties only that
 * field. videoStream() and audioStream() each return the first stream whose codec type matches.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

public record FfprobeReport(List<FfprobeStream> streams,
                            OptionalDouble durationSeconds,
                            OptionalLong sizeBytes) {
    public FfprobeReport {
        streams = streams == null ? List.of() : List.copyOf(streams);
        durationSeconds = durationSeconds == null ? OptionalDouble.empty() : durationSeconds;
        sizeBytes = sizeBytes == null ? OptionalLong.empty() : sizeBytes;
    }

    /**
     * Only the root has to be a JSON object; invalid JSON or a non-object root makes Gson throw.
     * Non-object entries in streams are skipped, and a missing or non-object format becomes an
     * empty object, so duration and size come back empty.
     */
    public static FfprobeReport fromJson(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<FfprobeStream> streams = new ArrayList<>();
        if (root.has("streams") && root.get("streams").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("streams")) {
                if (element.isJsonObject()) {
                    streams.add(stream(element.getAsJsonObject()));
                }
            }
        }

        JsonObject format = root.has("format") && root.get("format").isJsonObject()
                ? root.getAsJsonObject("format")
                : new JsonObject();
        return new FfprobeReport(
                streams,
                optionalDouble(format, "duration"),
                optionalLong(format, "size"));
    }

    /**
     * Returns the first match in stream order. Streams without a codec_type get an empty type and
     * never match.
     */
    public Optional<FfprobeStream> videoStream() {
        return streams.stream()
                .filter(stream -> "video".equals(stream.codecType()))
                .findFirst();
    }

    public Optional<FfprobeStream> audioStream() {
        return streams.stream()
                .filter(stream -> "audio".equals(stream.codecType()))
                .findFirst();
    }

    private static FfprobeStream stream(JsonObject object) {
        return new FfprobeStream(
                optionalString(object, "codec_type").orElse(""),
                optionalString(object, "codec_name"),
                optionalInt(object, "width"),
                optionalInt(object, "height"),
                optionalFrameRate(object),
                optionalDouble(object, "duration"),
                optionalLong(object, "nb_frames"),
                optionalString(object, "pix_fmt"),
                optionalString(object, "color_primaries"),
                optionalString(object, "color_transfer"),
                optionalString(object, "color_space"),
                optionalString(object, "color_range"),
                optionalInt(object, "sample_rate"),
                optionalInt(object, "channels"));
    }

    private static Optional<String> optionalString(JsonObject object, String field) {
        // A missing field and a JSON null are both treated as absent. Numeric JSON values are read
        // as text, so 1920 becomes "1920" for the parse helpers.
        if (!object.has(field) || object.get(field).isJsonNull()) return Optional.empty();
        String value = object.get(field).getAsString();
        // Blank text counts as absent, so "" and "   " both give empty.
        return value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    private static OptionalInt optionalInt(JsonObject object, String field) {
        return optionalString(object, field)
                .flatMap(FfprobeReport::parseInt)
                .map(OptionalInt::of)
                .orElseGet(OptionalInt::empty);
    }

    /**
     * For example, a size of "1048576" gives 1048576, while "1.5e6" fails Long.parseLong and gives
     * empty.
     */
    private static OptionalLong optionalLong(JsonObject object, String field) {
        return optionalString(object, field)
                .flatMap(FfprobeReport::parseLong)
                .map(OptionalLong::of)
                .orElseGet(OptionalLong::empty);
    }

    private static OptionalDouble optionalDouble(JsonObject object, String field) {
        return optionalString(object, field)
                .flatMap(FfprobeReport::parseDouble)
                .map(OptionalDouble::of)
                .orElseGet(OptionalDouble::empty);
    }

    /**
     * r_frame_rate is preferred, and avg_frame_rate is used only when r_frame_rate is missing,
     * null or blank. An r_frame_rate that is present but unparsable gives empty without trying the
     * fallback.
     */
    private static OptionalDouble optionalFrameRate(JsonObject object) {
        Optional<String> rFrameRate = optionalString(object, "r_frame_rate");
        if (rFrameRate.isEmpty()) {
            rFrameRate = optionalString(object, "avg_frame_rate");
        }
        return rFrameRate
                .flatMap(FfprobeReport::parseFrameRate)
                .map(OptionalDouble::of)
                .orElseGet(OptionalDouble::empty);
    }

    /**
     * For example, "30000/1001" gives about 29.97, "0/0" gives empty because of the zero
     * denominator, and "25" has no slash and is parsed directly. Splitting with -1 keeps empty
     * parts, so "30/" has two parts and fails on its empty denominator, while "1/2/3" has three
     * parts and fails the plain parse.
     */
    private static Optional<Double> parseFrameRate(String value) {
        String[] parts = value.split("/", -1);
        if (parts.length == 2) {
            Optional<Double> numerator = parseDouble(parts[0]);
            Optional<Double> denominator = parseDouble(parts[1]);
            if (numerator.isEmpty() || denominator.isEmpty() || denominator.get() == 0.0) {
                return Optional.empty();
            }
            double frameRate = numerator.get() / denominator.get();
            // A huge numerator over a tiny denominator can divide to infinity, which is rejected
            // here.
            return Double.isFinite(frameRate) ? Optional.of(frameRate) : Optional.empty();
        }
        return parseDouble(value);
    }

    /**
     * Decimal or out-of-range text such as "48000.0" or "9999999999" gives empty rather than an
     * exception.
     */
    private static Optional<Integer> parseInt(String value) {
        try {
            return Optional.of(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static Optional<Long> parseLong(String value) {
        try {
            return Optional.of(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * NaN and Infinity are rejected even though Double.parseDouble accepts them as text, so
     * callers only ever receive finite numbers.
     */
    private static Optional<Double> parseDouble(String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? Optional.of(parsed) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
