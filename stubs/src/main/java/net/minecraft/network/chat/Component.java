// Stand-in for Minecraft's Component (host; not rebuilt): chat text made of contents, a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
	Style getStyle();

	ComponentContents getContents();

	List<Component> getSiblings();

	default String getString() {
		StringBuilder builder = new StringBuilder(getContents().resolve());
		for (Component sibling : getSiblings()) {
			builder.append(sibling.getString());
		}
		return builder.toString();
	}

	default String getString(int maxLength) {
		String text = getString();
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	default MutableComponent plainCopy() {
		return MutableComponent.create(getContents());
	}

	default MutableComponent copy() {
		MutableComponent copy = plainCopy().setStyle(getStyle());
		getSiblings().forEach(copy::append);
		return copy;
	}

	/**
	 * Flattens to one string that carries only this component's own style, so the siblings' styles
	 * are lost; the game's version goes through Language and keeps each part's style.
	 */
	default FormattedCharSequence getVisualOrderText() {
		return FormattedCharSequence.forward(getString(), getStyle());
	}

	static Component nullToEmpty(String text) {
		return text != null ? literal(text) : CommonComponents.EMPTY;
	}

	static MutableComponent literal(String text) {
		return MutableComponent.create(PlainTextContents.create(text));
	}

	static MutableComponent translatable(String key) {
		return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
	}

	static MutableComponent translatable(String key, Object... args) {
		return MutableComponent.create(new TranslatableContents(key, null, args));
	}

	static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
		return MutableComponent.create(new TranslatableContents(key, fallback, args));
	}

	static MutableComponent empty() {
		return MutableComponent.create(PlainTextContents.EMPTY);
	}
}
