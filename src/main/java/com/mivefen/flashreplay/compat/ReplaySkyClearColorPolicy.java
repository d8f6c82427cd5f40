/*
 * Builds the clear colour from the sky RGB, with alpha 0 for a transparent export and alpha 255
 * otherwise; e.g. 0x87CEEB becomes 0xFF87CEEB.
 */
package com.mivefen.flashreplay.compat;

public final class ReplaySkyClearColorPolicy {
    public record Argb(int value) {
        public int alpha() {
            return (value >>> 24) & 0xFF;
        }

        public int rgb() {
            return value & 0x00FFFFFF;
        }
    }

    private ReplaySkyClearColorPolicy() {
    }

    public static Argb clearColor(boolean transparentExport, int skyRgb) {
        int rgb = skyRgb & 0x00FFFFFF;
        return transparentExport ? new Argb(rgb) : new Argb(0xFF000000 | rgb);
    }

    public static boolean clearsToTransparent(boolean transparentExport) {
        return transparentExport;
    }
}
