// Stand-in for Minecraft's ComponentSerialization (host; not rebuilt): components on the wire as NBT (plain text as a string tag, else a compound).
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
	public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = StreamCodec.of(
			(buf, component) -> new FriendlyByteBuf(buf).writeNbt(toTag(component)),
			buf -> fromTag(new FriendlyByteBuf(buf).readNbt(NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA))));
	public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_CONTEXT_FREE_STREAM_CODEC.cast();
	public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);
	/**
	 * Both registry codecs reuse the context-free NBT codec with its quota, whereas the game's
	 * trusted codec reads without a size limit.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

	private ComponentSerialization() {
	}

	static Tag toTag(Component component) {
		Style style = component.getStyle();
		if (component.getContents() instanceof PlainTextContents text && style.isEmpty() && component.getSiblings().isEmpty()) {
			return StringTag.valueOf(text.text());
		}
		CompoundTag tag = new CompoundTag();
		if (component.getContents() instanceof TranslatableContents translatable) {
			tag.putString("translate", translatable.key());
			if (translatable.fallback() != null) {
				tag.putString("fallback", translatable.fallback());
			}
			if (translatable.args().length > 0) {
				ListTag args = new ListTag();
				for (Object arg : translatable.args()) {
					args.add(arg instanceof Component argument ? toTag(argument) : arg instanceof Number number ? DoubleTag.valueOf(number.doubleValue())
							: arg instanceof Boolean bool ? ByteTag.valueOf(bool) : StringTag.valueOf(String.valueOf(arg)));
				}
				tag.put("with", args);
			}
		} else {
			// Other contents types are flattened to their resolved text, while the game writes
			// keybind, score, selector and NBT contents with their own fields.
			tag.putString("text", component.getContents().resolve());
		}
		if (style.getColor() != null) {
			tag.putString("color", style.getColor().serialize());
		}
		putFlag(tag, "bold", style.isBold());
		putFlag(tag, "italic", style.isItalic());
		putFlag(tag, "underlined", style.isUnderlined());
		putFlag(tag, "strikethrough", style.isStrikethrough());
		putFlag(tag, "obfuscated", style.isObfuscated());
		if (!component.getSiblings().isEmpty()) {
			ListTag extra = new ListTag();
			component.getSiblings().forEach(sibling -> extra.add(toTag(sibling)));
			tag.put("extra", extra);
		}
		return tag;
	}

	private static void putFlag(CompoundTag tag, String key, boolean value) {
		if (value) {
			tag.putBoolean(key, true);
		}
	}

	static Component fromTag(Tag tag) {
		if (tag == null) {
			return Component.empty();
		}
		if (tag instanceof StringTag(String value)) {
			return Component.literal(value);
		}
		// A list tag throws here, while the game reads it as the first element with the rest as
		// siblings.
		if (!(tag instanceof CompoundTag compound)) {
			throw new IllegalArgumentException("Not a component: " + tag);
		}
		MutableComponent component;
		Optional<String> key = compound.getString("translate");
		if (key.isPresent()) {
			List<Object> args = new ArrayList<>();
			// Plain arguments (strings, numbers, booleans) come back as themselves, as the game's argument codec tries them first.
			compound.getListOrEmpty("with").forEach(arg -> args.add(arg instanceof StringTag(String value) ? value
					: arg instanceof ByteTag(byte value) ? Boolean.valueOf(value != 0) : arg instanceof NumericTag number ? number.box() : fromTag(arg)));
			component = MutableComponent.create(new TranslatableContents(key.get(), compound.getString("fallback").orElse(null), args.toArray()));
		} else {
			component = Component.literal(compound.getStringOr("text", ""));
		}
		Style style = Style.EMPTY;
		Optional<String> color = compound.getString("color");
		// Only hex colours are read here; the game also accepts names such as red.
		if (color.isPresent() && color.get().startsWith("#")) {
			style = style.withColor(Integer.parseInt(color.get().substring(1), 16));
		}
		style = compound.getBooleanOr("bold", false) ? style.withBold(true) : style;
		style = compound.getBooleanOr("italic", false) ? style.withItalic(true) : style;
		style = compound.getBooleanOr("underlined", false) ? style.withUnderlined(true) : style;
		style = compound.getBooleanOr("strikethrough", false) ? style.withStrikethrough(true) : style;
		style = compound.getBooleanOr("obfuscated", false) ? style.withObfuscated(true) : style;
		component.setStyle(style);
		compound.getListOrEmpty("extra").forEach(sibling -> component.append(fromTag(sibling)));
		return component;
	}
}
