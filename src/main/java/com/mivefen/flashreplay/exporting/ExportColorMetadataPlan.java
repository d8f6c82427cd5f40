package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.cli.CliPixelFormatPlan;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deterministic FFmpeg metadata flags that tag video encoder output as BT.709. These tags
 * only describe the data and perform no transcoding.
 */
public record ExportColorMetadataPlan(Map<String, String> videoOptions, String warning) {
    public ExportColorMetadataPlan {
        // Map.copyOf makes the map unmodifiable and rejects null keys and values.
        videoOptions = Map.copyOf(videoOptions);
    }

    /**
     * Range and matrix tags: YUV pixel formats tag {@code tv} + {@code bt709}, everything
     * else tags {@code pc} + {@code rgb}.
     */
    public enum ColorRange {
        LIMITED("tv", "bt709"),
        FULL("pc", "rgb");

        private final String tag;
        private final String matrix;

        ColorRange(String tag, String matrix) {
            this.tag = tag;
            this.matrix = matrix;
        }

        public String tag() {
            return tag;
        }

        public String matrix() {
            return matrix;
        }
    }

    /**
     * Every container except PNG sequences gets all four tags plus a warning. PNG sequences get no
     * options and no warning.
     */
    public static ExportColorMetadataPlan forSettings(ExportSettings settings) {
        if (settings.container() == VideoContainer.PNG_SEQUENCE) {
            return none();
        }
        return bt709Tagged(resolveColorRange(settings));
    }

    /**
     * The range matching the pixel format chosen for this encoder+alpha combination.
     */
    private static ColorRange resolveColorRange(ExportSettings settings) {
        try {
            String pixelFormat = CliPixelFormatPlan.pixelFormatFor(settings.encoder(), settings.transparent());
            // YUV formats are tagged limited range with the bt709 matrix; RGB formats are tagged
            // full range with the rgb matrix.
            return CliPixelFormatPlan.isYuv(pixelFormat) ? ColorRange.LIMITED : ColorRange.FULL;
        } catch (RuntimeException unexpected) {
            // Fall back to limited-range tagging rather than propagating from a metadata helper.
            return ColorRange.LIMITED;
        }
    }

    public static ExportColorMetadataPlan none() {
        return new ExportColorMetadataPlan(Map.of(), "");
    }

    public static ExportColorMetadataPlan bt709Tagged(ColorRange colorRange) {
        Map<String, String> options = new LinkedHashMap<>();
        // sRGB/Rec.709 primaries and transfer are identical. The matrix is bt709 for limited
        // YUV and rgb for full-range RGB frames.
        options.put("color_primaries", "bt709");
        options.put("color_trc", "bt709");
        // Only colorspace and color_range depend on the range; primaries and transfer are always
        // bt709.
        options.put("colorspace", colorRange.matrix());
        options.put("color_range", colorRange.tag());
        return new ExportColorMetadataPlan(
                options,
                "BT.709 color metadata is tagged (" + colorRange.tag() + " range); no scene-referred color-management transform is applied");
    }

    public List<String> warnings() {
        // A null or blank warning yields an empty list, which is how none() reports nothing.
        return warning == null || warning.isBlank()
                ? List.of()
                : List.of(warning);
    }
}
