// Stand-in for Minecraft's Style (host; not rebuilt): immutable text formatting (colour and flags); null means inherited.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * Carries only a colour and five flags; the game's Style also holds click and hover events,
 * insertion text, a font and a shadow colour, which this stub neither stores nor serializes.
 */
public final class Style {
	public static final Style EMPTY = new Style(null, null, null, null, null, null);
	private final TextColor color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final Boolean strikethrough;
	private final Boolean obfuscated;

	private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
	}

	public TextColor getColor() {
		return color;
	}

	public boolean isBold() {
		return bold == Boolean.TRUE;
	}

	public boolean isItalic() {
		return italic == Boolean.TRUE;
	}

	public boolean isUnderlined() {
		return underlined == Boolean.TRUE;
	}

	public boolean isStrikethrough() {
		return strikethrough == Boolean.TRUE;
	}

	public boolean isObfuscated() {
		return obfuscated == Boolean.TRUE;
	}

	public boolean isEmpty() {
		return this.equals(EMPTY);
	}

	public Style withColor(TextColor color) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
	}

	public Style withColor(int rgb) {
		return withColor(TextColor.fromRgb(rgb));
	}

	/**
	 * The colour is kept as plain RGB, so it later serializes as hex; the game keeps the
	 * formatting's name and serializes that instead.
	 */
	public Style withColor(ChatFormatting formatting) {
		Integer rgb = formatting == null ? null : formatting.getColor();
		return withColor(rgb == null ? null : TextColor.fromRgb(rgb));
	}

	public Style withBold(Boolean value) {
		return new Style(color, value, italic, underlined, strikethrough, obfuscated);
	}

	public Style withItalic(Boolean value) {
		return new Style(color, bold, value, underlined, strikethrough, obfuscated);
	}

	public Style withUnderlined(Boolean value) {
		return new Style(color, bold, italic, value, strikethrough, obfuscated);
	}

	public Style withStrikethrough(Boolean value) {
		return new Style(color, bold, italic, underlined, value, obfuscated);
	}

	public Style withObfuscated(Boolean value) {
		return new Style(color, bold, italic, underlined, strikethrough, value);
	}

	public Style applyFormat(ChatFormatting formatting) {
		switch (formatting.name()) {
			case "BOLD":
				return withBold(true);
			case "ITALIC":
				return withItalic(true);
			case "UNDERLINE":
				return withUnderlined(true);
			case "STRIKETHROUGH":
				return withStrikethrough(true);
			case "OBFUSCATED":
				return withObfuscated(true);
			case "RESET":
				return EMPTY;
			default:
				return withColor(formatting);
		}
	}

	public Style applyFormats(ChatFormatting... formats) {
		Style style = this;
		for (ChatFormatting format : formats) {
			style = style.applyFormat(format);
		}
		return style;
	}

	public Style applyTo(Style parent) {
		if (this == EMPTY) {
			return parent;
		}
		return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
				underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
				obfuscated != null ? obfuscated : parent.obfuscated);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof Style style && Objects.equals(color, style.color) && Objects.equals(bold, style.bold)
				&& Objects.equals(italic, style.italic) && Objects.equals(underlined, style.underlined)
				&& Objects.equals(strikethrough, style.strikethrough) && Objects.equals(obfuscated, style.obfuscated);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
	}
}
