/*
 * Lists the export frame shapes, each with its label and a default pixel size; every shape except
 * the portrait 9:16 keeps a height of 1080 and sets the width to roughly the ratio.
 */
package com.mivefen.flashreplay.combo_options;

/**
 * Frame shapes for the viewport and export; defaultResolution() is the export size that fits
 * the ratio.
 */
public enum AspectRatio implements ComboOption {
    ASPECT_16_9("16:9", 1920, 1080),
    ASPECT_9_16("9:16", 1080, 1920),
    ASPECT_21_9("21:9", 2560, 1080),
    ASPECT_189_1("1.89:1", 2048, 1080),
    ASPECT_240_1("2.40:1", 2592, 1080),
    ASPECT_1_1("1:1", 1080, 1080),
    ASPECT_4_3("4:3", 1440, 1080),
    ASPECT_3_2("3:2", 1620, 1080);

    private final String label;
    private final int width;
    private final int height;

    AspectRatio(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    @Override
    public String text() {
        return label;
    }

    public int[] defaultResolution() {
        // A new array on each call, so a caller may change it; for example, ASPECT_4_3 gives
        // {1440, 1080}.
        return new int[]{width, height};
    }
}
