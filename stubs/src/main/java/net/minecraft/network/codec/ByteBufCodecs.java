// Stand-in for Minecraft's ByteBufCodecs (host; not rebuilt): the basic wire codecs, written as the game writes them.
package net.minecraft.network.codec;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
	int MAX_INITIAL_COLLECTION_SIZE = 65536;

	StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
	StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, value) -> buf.writeByte(value), ByteBuf::readByte);
	StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, value) -> buf.writeShort(value), ByteBuf::readShort);
	StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((buf, value) -> buf.writeShort(value), ByteBuf::readUnsignedShort);
	StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
	StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
	StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
	StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
	StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
	StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
	StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buf, bytes) -> {
		VarInt.write(buf, bytes.length);
		buf.writeBytes(bytes);
	}, buf -> {
		int size = VarInt.read(buf);
		if (size > buf.readableBytes()) {
			throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + buf.readableBytes());
		}
		byte[] bytes = new byte[size];
		buf.readBytes(bytes);
		return bytes;
	});
	StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
	StreamCodec<ByteBuf, Identifier> IDENTIFIER = STRING_UTF8.map(Identifier::parse, Identifier::toString);
	StreamCodec<ByteBuf, UUID> UUID = StreamCodec.of((buf, uuid) -> {
		buf.writeLong(uuid.getMostSignificantBits());
		buf.writeLong(uuid.getLeastSignificantBits());
	}, buf -> new UUID(buf.readLong(), buf.readLong()));
	StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of((buf, tag) -> new FriendlyByteBuf(buf).writeNbt(tag),
			buf -> new FriendlyByteBuf(buf).readNbt(net.minecraft.nbt.NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA)));
	StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> new FriendlyByteBuf(buf).writeNbt(tag),
			buf -> new FriendlyByteBuf(buf).readNbt());
	StreamCodec<ByteBuf, String> PLAYER_NAME = stringUtf8(16);
	StreamCodec<ByteBuf, Property> GAME_PROFILE_PROPERTY = StreamCodec.composite(
			stringUtf8(64), Property::name,
			stringUtf8(32767), Property::value,
			optional(stringUtf8(1024)), property -> Optional.ofNullable(property.signature()),
			(name, value, signature) -> new Property(name, value, signature.orElse(null)));
	StreamCodec<ByteBuf, PropertyMap> GAME_PROFILE_PROPERTIES = collection(ArrayList::new, GAME_PROFILE_PROPERTY, 16).map(list -> {
		PropertyMap map = new PropertyMap();
		list.forEach(property -> map.put(property.name(), property));
		return map;
	}, map -> new ArrayList<>(map.values()));
	StreamCodec<ByteBuf, GameProfile> GAME_PROFILE = StreamCodec.composite(
			UUID, GameProfile::id,
			PLAYER_NAME, GameProfile::name,
			GAME_PROFILE_PROPERTIES, GameProfile::properties,
			GameProfile::new);

	/** A registered value as its VarInt id in the connection's registry of that key. */
	static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> registryKey) {
		return StreamCodec.of((buf, holder) -> VarInt.write(buf, buf.registryAccess().<T>lookupOrThrow(registryKey).getIdOrThrow(holder.value())),
				buf -> {
					int id = VarInt.read(buf);
					return buf.registryAccess().<T>lookupOrThrow(registryKey).get(id)
							.orElseThrow(() -> new DecoderException("Unknown " + registryKey.location() + " id " + id));
				});
	}

	static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
		return StreamCodec.of((buf, value) -> Utf8String.write(buf, value, maxLength), buf -> Utf8String.read(buf, maxLength));
	}

	static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
		return StreamCodec.of((buf, value) -> {
			if (value.isPresent()) {
				buf.writeBoolean(true);
				codec.encode(buf, value.get());
			} else {
				buf.writeBoolean(false);
			}
		}, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
	}

	static int readCount(ByteBuf buf, int maxSize) {
		int count = VarInt.read(buf);
		if (count > maxSize) {
			throw new DecoderException(count + " elements exceeded max size of: " + maxSize);
		}
		return count;
	}

	static void writeCount(ByteBuf buf, int count, int maxSize) {
		if (count > maxSize) {
			throw new io.netty.handler.codec.EncoderException(count + " elements exceeded max size of: " + maxSize);
		}
		VarInt.write(buf, count);
	}

	static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
		return StreamCodec.of((buf, values) -> {
			writeCount(buf, values.size(), maxSize);
			for (V value : values) {
				codec.encode(buf, value);
			}
		}, buf -> {
			int count = readCount(buf, maxSize);
			C values = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
			for (int i = 0; i < count; i++) {
				values.add(codec.decode(buf));
			}
			return values;
		});
	}

	static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
		return collection(factory, codec, Integer.MAX_VALUE);
	}

	static <B extends ByteBuf, V> StreamCodec<B, List<V>> list(StreamCodec<? super B, V> codec) {
		return collection(ArrayList::new, codec);
	}

	static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
			StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
		return StreamCodec.of((buf, map) -> {
			writeCount(buf, map.size(), maxSize);
			map.forEach((key, value) -> {
				keyCodec.encode(buf, key);
				valueCodec.encode(buf, value);
			});
		}, buf -> {
			int count = readCount(buf, maxSize);
			M map = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
			for (int i = 0; i < count; i++) {
				K key = keyCodec.decode(buf);
				map.put(key, valueCodec.decode(buf));
			}
			return map;
		});
	}

	static <B extends ByteBuf, K, V> StreamCodec<B, Map<K, V>> map(StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
		return map(HashMap::new, keyCodec, valueCodec, Integer.MAX_VALUE);
	}
}
