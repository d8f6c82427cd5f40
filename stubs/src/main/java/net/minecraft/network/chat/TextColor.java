// Stand-in for Minecraft's TextColor (host; not rebuilt): a 24-bit text colour.
package net.minecraft.network.chat;

public final class TextColor {
	private final int value;

	private TextColor(int value) {
		this.value = value & 0xFFFFFF;
	}

	public static TextColor fromRgb(int rgb) {
		return new TextColor(rgb);
	}

	public int getValue() {
		return value;
	}

	/**
	 * Always hex here; the game gives a named colour's name instead.
	 */
	public String serialize() {
		return String.format("#%06X", value);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof TextColor color && value == color.value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return serialize();
	}
}
