// Stand-in for Minecraft's ARGB (host; not rebuilt): packed 0xAARRGGBB colour helpers, only the members FlashReplay calls.
package net.minecraft.util;

public final class ARGB {
	private ARGB() {
	}

	/** Scales the alpha channel; a multiplier of 1 or more keeps the colour, 0 or less gives 0. */
	public static int multiplyAlpha(int color, float alphaMultiplier) {
		if (color == 0 || alphaMultiplier <= 0.0F) {
			return 0;
		}
		if (alphaMultiplier >= 1.0F) {
			return color;
		}
		int alpha = Mth.floor((color >>> 24) / 255.0F * alphaMultiplier * 255.0F);
		return alpha << 24 | color & 0xFFFFFF;
	}
}
