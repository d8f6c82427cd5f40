// Stand-in for Minecraft's FriendlyByteBuf (host; not rebuilt): a ByteBuf wrapper with the game's wire encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;

public class FriendlyByteBuf extends ByteBuf {
	public static final int DEFAULT_NBT_QUOTA = 2097152;
	public static final int MAX_STRING_LENGTH = 32767;
	private static final int MAX_PUBLIC_KEY_LENGTH = 512;

	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public static int getVarIntSize(int value) {
		return VarInt.getByteSize(value);
	}

	public int readVarInt() {
		return VarInt.read(this);
	}

	public FriendlyByteBuf writeVarInt(int value) {
		VarInt.write(this, value);
		return this;
	}

	public long readVarLong() {
		return VarLong.read(this);
	}

	public FriendlyByteBuf writeVarLong(long value) {
		VarLong.write(this, value);
		return this;
	}

	public String readUtf() {
		return readUtf(MAX_STRING_LENGTH);
	}

	public String readUtf(int maxLength) {
		return Utf8String.read(this, maxLength);
	}

	public FriendlyByteBuf writeUtf(String value) {
		return writeUtf(value, MAX_STRING_LENGTH);
	}

	public FriendlyByteBuf writeUtf(String value, int maxLength) {
		Utf8String.write(this, value, maxLength);
		return this;
	}

	public UUID readUUID() {
		return new UUID(readLong(), readLong());
	}

	public FriendlyByteBuf writeUUID(UUID uuid) {
		writeLong(uuid.getMostSignificantBits());
		writeLong(uuid.getLeastSignificantBits());
		return this;
	}

	public Identifier readIdentifier() {
		return Identifier.parse(readUtf(MAX_STRING_LENGTH));
	}

	public FriendlyByteBuf writeIdentifier(Identifier identifier) {
		writeUtf(identifier.toString());
		return this;
	}

	public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registryKey) {
		return ResourceKey.create(registryKey, readIdentifier());
	}

	public void writeResourceKey(ResourceKey<?> key) {
		writeIdentifier(key.location());
	}

	public BlockPos readBlockPos() {
		return BlockPos.of(readLong());
	}

	public FriendlyByteBuf writeBlockPos(BlockPos pos) {
		writeLong(pos.asLong());
		return this;
	}

	public Vec3 readVec3() {
		return new Vec3(readDouble(), readDouble(), readDouble());
	}

	public void writeVec3(Vec3 vec) {
		writeDouble(vec.x);
		writeDouble(vec.y);
		writeDouble(vec.z);
	}

	public byte[] readByteArray() {
		return readByteArray(readableBytes());
	}

	public byte[] readByteArray(int maxSize) {
		int size = readVarInt();
		if (size > maxSize) {
			throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
		}
		byte[] bytes = new byte[size];
		readBytes(bytes);
		return bytes;
	}

	public FriendlyByteBuf writeByteArray(byte[] bytes) {
		writeVarInt(bytes.length);
		writeBytes(bytes);
		return this;
	}

	public int[] readVarIntArray() {
		return readVarIntArray(readableBytes());
	}

	public int[] readVarIntArray(int maxSize) {
		int size = readVarInt();
		if (size > maxSize) {
			throw new DecoderException("VarIntArray with size " + size + " is bigger than allowed " + maxSize);
		}
		int[] values = new int[size];
		for (int i = 0; i < size; i++) {
			values[i] = readVarInt();
		}
		return values;
	}

	public FriendlyByteBuf writeVarIntArray(int[] values) {
		writeVarInt(values.length);
		for (int value : values) {
			writeVarInt(value);
		}
		return this;
	}

	public long[] readLongArray() {
		int size = readVarInt();
		int maxSize = readableBytes() / 8;
		if (size > maxSize) {
			throw new DecoderException("LongArray with size " + size + " is bigger than allowed " + maxSize);
		}
		long[] values = new long[size];
		for (int i = 0; i < size; i++) {
			values[i] = readLong();
		}
		return values;
	}

	public FriendlyByteBuf writeLongArray(long[] values) {
		writeVarInt(values.length);
		for (long value : values) {
			writeLong(value);
		}
		return this;
	}

	public BitSet readBitSet() {
		return BitSet.valueOf(readLongArray());
	}

	public void writeBitSet(BitSet bitSet) {
		writeLongArray(bitSet.toLongArray());
	}

	public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
		int count = readVarInt();
		C collection = factory.apply(count);
		for (int i = 0; i < count; i++) {
			collection.add(reader.decode(this));
		}
		return collection;
	}

	public <T> void writeCollection(Collection<T> collection, StreamEncoder<? super FriendlyByteBuf, T> writer) {
		writeVarInt(collection.size());
		for (T element : collection) {
			writer.encode(this, element);
		}
	}

	public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) {
		return readCollection(ArrayList::new, reader);
	}

	public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> keyReader, StreamDecoder<? super FriendlyByteBuf, V> valueReader) {
		int count = readVarInt();
		Map<K, V> map = new HashMap<>();
		for (int i = 0; i < count; i++) {
			K key = keyReader.decode(this);
			map.put(key, valueReader.decode(this));
		}
		return map;
	}

	public <K, V> void writeMap(Map<K, V> map, StreamEncoder<? super FriendlyByteBuf, K> keyWriter, StreamEncoder<? super FriendlyByteBuf, V> valueWriter) {
		writeVarInt(map.size());
		map.forEach((key, value) -> {
			keyWriter.encode(this, key);
			valueWriter.encode(this, value);
		});
	}

	public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) {
		return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty();
	}

	public <T> void writeOptional(Optional<T> optional, StreamEncoder<? super FriendlyByteBuf, T> writer) {
		if (optional.isPresent()) {
			writeBoolean(true);
			writer.encode(this, optional.get());
		} else {
			writeBoolean(false);
		}
	}

	public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) {
		return readBoolean() ? reader.decode(this) : null;
	}

	public <T> void writeNullable(T value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
		if (value != null) {
			writeBoolean(true);
			writer.encode(this, value);
		} else {
			writeBoolean(false);
		}
	}

	public <T extends Enum<T>> T readEnum(Class<T> enumClass) {
		return enumClass.getEnumConstants()[readVarInt()];
	}

	public FriendlyByteBuf writeEnum(Enum<?> value) {
		return writeVarInt(value.ordinal());
	}

	public CompoundTag readNbt() {
		Tag tag = readNbt(NbtAccounter.create(DEFAULT_NBT_QUOTA));
		if (tag == null || tag instanceof CompoundTag) {
			return (CompoundTag) tag;
		}
		throw new DecoderException("Not a compound tag: " + tag);
	}

	public Tag readNbt(NbtAccounter accounter) {
		int start = readerIndex();
		try {
			Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(this), accounter);
			return tag instanceof EndTag ? null : tag;
		} catch (IOException e) {
			// Rewinding on failure is this stub's own step, whereas Minecraft's FriendlyByteBuf
			// just wraps the IOException and leaves the reader index where reading stopped.
			readerIndex(start);
			throw new EncoderException(e);
		}
	}

	public FriendlyByteBuf writeNbt(Tag tag) {
		try {
			NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(this));
			return this;
		} catch (IOException e) {
			throw new EncoderException(e);
		}
	}

	// Plain delegation of every ByteBuf operation to the wrapped buffer.

	@Override
	public int capacity() {
		return source.capacity();
	}

	@Override
	public FriendlyByteBuf capacity(int arg0) {
		source.capacity(arg0);
		return this;
	}

	@Override
	public int maxCapacity() {
		return source.maxCapacity();
	}

	@Override
	public ByteBufAllocator alloc() {
		return source.alloc();
	}

	@Override
	public java.nio.ByteOrder order() {
		return source.order();
	}

	@Override
	public ByteBuf order(java.nio.ByteOrder arg0) {
		return source.order(arg0);
	}

	@Override
	public ByteBuf unwrap() {
		return source.unwrap();
	}

	@Override
	public boolean isDirect() {
		return source.isDirect();
	}

	@Override
	public boolean isReadOnly() {
		return source.isReadOnly();
	}

	@Override
	public ByteBuf asReadOnly() {
		return source.asReadOnly();
	}

	@Override
	public int readerIndex() {
		return source.readerIndex();
	}

	@Override
	public FriendlyByteBuf readerIndex(int arg0) {
		source.readerIndex(arg0);
		return this;
	}

	@Override
	public int writerIndex() {
		return source.writerIndex();
	}

	@Override
	public FriendlyByteBuf writerIndex(int arg0) {
		source.writerIndex(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf setIndex(int arg0, int arg1) {
		source.setIndex(arg0, arg1);
		return this;
	}

	@Override
	public int readableBytes() {
		return source.readableBytes();
	}

	@Override
	public int writableBytes() {
		return source.writableBytes();
	}

	@Override
	public int maxWritableBytes() {
		return source.maxWritableBytes();
	}

	@Override
	public boolean isReadable() {
		return source.isReadable();
	}

	@Override
	public boolean isReadable(int arg0) {
		return source.isReadable(arg0);
	}

	@Override
	public boolean isWritable() {
		return source.isWritable();
	}

	@Override
	public boolean isWritable(int arg0) {
		return source.isWritable(arg0);
	}

	@Override
	public FriendlyByteBuf clear() {
		source.clear();
		return this;
	}

	@Override
	public FriendlyByteBuf markReaderIndex() {
		source.markReaderIndex();
		return this;
	}

	@Override
	public FriendlyByteBuf resetReaderIndex() {
		source.resetReaderIndex();
		return this;
	}

	@Override
	public FriendlyByteBuf markWriterIndex() {
		source.markWriterIndex();
		return this;
	}

	@Override
	public FriendlyByteBuf resetWriterIndex() {
		source.resetWriterIndex();
		return this;
	}

	@Override
	public FriendlyByteBuf discardReadBytes() {
		source.discardReadBytes();
		return this;
	}

	@Override
	public FriendlyByteBuf discardSomeReadBytes() {
		source.discardSomeReadBytes();
		return this;
	}

	@Override
	public FriendlyByteBuf ensureWritable(int arg0) {
		source.ensureWritable(arg0);
		return this;
	}

	@Override
	public int ensureWritable(int arg0, boolean arg1) {
		return source.ensureWritable(arg0, arg1);
	}

	@Override
	public boolean getBoolean(int arg0) {
		return source.getBoolean(arg0);
	}

	@Override
	public byte getByte(int arg0) {
		return source.getByte(arg0);
	}

	@Override
	public short getUnsignedByte(int arg0) {
		return source.getUnsignedByte(arg0);
	}

	@Override
	public short getShort(int arg0) {
		return source.getShort(arg0);
	}

	@Override
	public short getShortLE(int arg0) {
		return source.getShortLE(arg0);
	}

	@Override
	public int getUnsignedShort(int arg0) {
		return source.getUnsignedShort(arg0);
	}

	@Override
	public int getUnsignedShortLE(int arg0) {
		return source.getUnsignedShortLE(arg0);
	}

	@Override
	public int getMedium(int arg0) {
		return source.getMedium(arg0);
	}

	@Override
	public int getMediumLE(int arg0) {
		return source.getMediumLE(arg0);
	}

	@Override
	public int getUnsignedMedium(int arg0) {
		return source.getUnsignedMedium(arg0);
	}

	@Override
	public int getUnsignedMediumLE(int arg0) {
		return source.getUnsignedMediumLE(arg0);
	}

	@Override
	public int getInt(int arg0) {
		return source.getInt(arg0);
	}

	@Override
	public int getIntLE(int arg0) {
		return source.getIntLE(arg0);
	}

	@Override
	public long getUnsignedInt(int arg0) {
		return source.getUnsignedInt(arg0);
	}

	@Override
	public long getUnsignedIntLE(int arg0) {
		return source.getUnsignedIntLE(arg0);
	}

	@Override
	public long getLong(int arg0) {
		return source.getLong(arg0);
	}

	@Override
	public long getLongLE(int arg0) {
		return source.getLongLE(arg0);
	}

	@Override
	public char getChar(int arg0) {
		return source.getChar(arg0);
	}

	@Override
	public float getFloat(int arg0) {
		return source.getFloat(arg0);
	}

	@Override
	public double getDouble(int arg0) {
		return source.getDouble(arg0);
	}

	@Override
	public FriendlyByteBuf getBytes(int arg0, ByteBuf arg1) {
		source.getBytes(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf getBytes(int arg0, ByteBuf arg1, int arg2) {
		source.getBytes(arg0, arg1, arg2);
		return this;
	}

	@Override
	public FriendlyByteBuf getBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
		source.getBytes(arg0, arg1, arg2, arg3);
		return this;
	}

	@Override
	public FriendlyByteBuf getBytes(int arg0, byte[] arg1) {
		source.getBytes(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf getBytes(int arg0, byte[] arg1, int arg2, int arg3) {
		source.getBytes(arg0, arg1, arg2, arg3);
		return this;
	}

	@Override
	public FriendlyByteBuf getBytes(int arg0, java.nio.ByteBuffer arg1) {
		source.getBytes(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf getBytes(int arg0, java.io.OutputStream arg1, int arg2) throws java.io.IOException {
		source.getBytes(arg0, arg1, arg2);
		return this;
	}

	@Override
	public int getBytes(int arg0, java.nio.channels.GatheringByteChannel arg1, int arg2) throws java.io.IOException {
		return source.getBytes(arg0, arg1, arg2);
	}

	@Override
	public int getBytes(int arg0, java.nio.channels.FileChannel arg1, long arg2, int arg3) throws java.io.IOException {
		return source.getBytes(arg0, arg1, arg2, arg3);
	}

	@Override
	public CharSequence getCharSequence(int arg0, int arg1, java.nio.charset.Charset arg2) {
		return source.getCharSequence(arg0, arg1, arg2);
	}

	@Override
	public FriendlyByteBuf setBoolean(int arg0, boolean arg1) {
		source.setBoolean(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setByte(int arg0, int arg1) {
		source.setByte(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setShort(int arg0, int arg1) {
		source.setShort(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setShortLE(int arg0, int arg1) {
		source.setShortLE(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setMedium(int arg0, int arg1) {
		source.setMedium(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setMediumLE(int arg0, int arg1) {
		source.setMediumLE(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setInt(int arg0, int arg1) {
		source.setInt(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setIntLE(int arg0, int arg1) {
		source.setIntLE(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setLong(int arg0, long arg1) {
		source.setLong(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setLongLE(int arg0, long arg1) {
		source.setLongLE(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setChar(int arg0, int arg1) {
		source.setChar(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setFloat(int arg0, float arg1) {
		source.setFloat(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setDouble(int arg0, double arg1) {
		source.setDouble(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setBytes(int arg0, ByteBuf arg1) {
		source.setBytes(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setBytes(int arg0, ByteBuf arg1, int arg2) {
		source.setBytes(arg0, arg1, arg2);
		return this;
	}

	@Override
	public FriendlyByteBuf setBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
		source.setBytes(arg0, arg1, arg2, arg3);
		return this;
	}

	@Override
	public FriendlyByteBuf setBytes(int arg0, byte[] arg1) {
		source.setBytes(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf setBytes(int arg0, byte[] arg1, int arg2, int arg3) {
		source.setBytes(arg0, arg1, arg2, arg3);
		return this;
	}

	@Override
	public FriendlyByteBuf setBytes(int arg0, java.nio.ByteBuffer arg1) {
		source.setBytes(arg0, arg1);
		return this;
	}

	@Override
	public int setBytes(int arg0, java.io.InputStream arg1, int arg2) throws java.io.IOException {
		return source.setBytes(arg0, arg1, arg2);
	}

	@Override
	public int setBytes(int arg0, java.nio.channels.ScatteringByteChannel arg1, int arg2) throws java.io.IOException {
		return source.setBytes(arg0, arg1, arg2);
	}

	@Override
	public int setBytes(int arg0, java.nio.channels.FileChannel arg1, long arg2, int arg3) throws java.io.IOException {
		return source.setBytes(arg0, arg1, arg2, arg3);
	}

	@Override
	public FriendlyByteBuf setZero(int arg0, int arg1) {
		source.setZero(arg0, arg1);
		return this;
	}

	@Override
	public int setCharSequence(int arg0, CharSequence arg1, java.nio.charset.Charset arg2) {
		return source.setCharSequence(arg0, arg1, arg2);
	}

	@Override
	public boolean readBoolean() {
		return source.readBoolean();
	}

	@Override
	public byte readByte() {
		return source.readByte();
	}

	@Override
	public short readUnsignedByte() {
		return source.readUnsignedByte();
	}

	@Override
	public short readShort() {
		return source.readShort();
	}

	@Override
	public short readShortLE() {
		return source.readShortLE();
	}

	@Override
	public int readUnsignedShort() {
		return source.readUnsignedShort();
	}

	@Override
	public int readUnsignedShortLE() {
		return source.readUnsignedShortLE();
	}

	@Override
	public int readMedium() {
		return source.readMedium();
	}

	@Override
	public int readMediumLE() {
		return source.readMediumLE();
	}

	@Override
	public int readUnsignedMedium() {
		return source.readUnsignedMedium();
	}

	@Override
	public int readUnsignedMediumLE() {
		return source.readUnsignedMediumLE();
	}

	@Override
	public int readInt() {
		return source.readInt();
	}

	@Override
	public int readIntLE() {
		return source.readIntLE();
	}

	@Override
	public long readUnsignedInt() {
		return source.readUnsignedInt();
	}

	@Override
	public long readUnsignedIntLE() {
		return source.readUnsignedIntLE();
	}

	@Override
	public long readLong() {
		return source.readLong();
	}

	@Override
	public long readLongLE() {
		return source.readLongLE();
	}

	@Override
	public char readChar() {
		return source.readChar();
	}

	@Override
	public float readFloat() {
		return source.readFloat();
	}

	@Override
	public double readDouble() {
		return source.readDouble();
	}

	@Override
	public ByteBuf readBytes(int arg0) {
		return source.readBytes(arg0);
	}

	@Override
	public ByteBuf readSlice(int arg0) {
		return source.readSlice(arg0);
	}

	@Override
	public ByteBuf readRetainedSlice(int arg0) {
		return source.readRetainedSlice(arg0);
	}

	@Override
	public FriendlyByteBuf readBytes(ByteBuf arg0) {
		source.readBytes(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf readBytes(ByteBuf arg0, int arg1) {
		source.readBytes(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf readBytes(ByteBuf arg0, int arg1, int arg2) {
		source.readBytes(arg0, arg1, arg2);
		return this;
	}

	@Override
	public FriendlyByteBuf readBytes(byte[] arg0) {
		source.readBytes(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf readBytes(byte[] arg0, int arg1, int arg2) {
		source.readBytes(arg0, arg1, arg2);
		return this;
	}

	@Override
	public FriendlyByteBuf readBytes(java.nio.ByteBuffer arg0) {
		source.readBytes(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf readBytes(java.io.OutputStream arg0, int arg1) throws java.io.IOException {
		source.readBytes(arg0, arg1);
		return this;
	}

	@Override
	public int readBytes(java.nio.channels.GatheringByteChannel arg0, int arg1) throws java.io.IOException {
		return source.readBytes(arg0, arg1);
	}

	@Override
	public CharSequence readCharSequence(int arg0, java.nio.charset.Charset arg1) {
		return source.readCharSequence(arg0, arg1);
	}

	@Override
	public int readBytes(java.nio.channels.FileChannel arg0, long arg1, int arg2) throws java.io.IOException {
		return source.readBytes(arg0, arg1, arg2);
	}

	@Override
	public FriendlyByteBuf skipBytes(int arg0) {
		source.skipBytes(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeBoolean(boolean arg0) {
		source.writeBoolean(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeByte(int arg0) {
		source.writeByte(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeShort(int arg0) {
		source.writeShort(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeShortLE(int arg0) {
		source.writeShortLE(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeMedium(int arg0) {
		source.writeMedium(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeMediumLE(int arg0) {
		source.writeMediumLE(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeInt(int arg0) {
		source.writeInt(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeIntLE(int arg0) {
		source.writeIntLE(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeLong(long arg0) {
		source.writeLong(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeLongLE(long arg0) {
		source.writeLongLE(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeChar(int arg0) {
		source.writeChar(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeFloat(float arg0) {
		source.writeFloat(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeDouble(double arg0) {
		source.writeDouble(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeBytes(ByteBuf arg0) {
		source.writeBytes(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeBytes(ByteBuf arg0, int arg1) {
		source.writeBytes(arg0, arg1);
		return this;
	}

	@Override
	public FriendlyByteBuf writeBytes(ByteBuf arg0, int arg1, int arg2) {
		source.writeBytes(arg0, arg1, arg2);
		return this;
	}

	@Override
	public FriendlyByteBuf writeBytes(byte[] arg0) {
		source.writeBytes(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf writeBytes(byte[] arg0, int arg1, int arg2) {
		source.writeBytes(arg0, arg1, arg2);
		return this;
	}

	@Override
	public FriendlyByteBuf writeBytes(java.nio.ByteBuffer arg0) {
		source.writeBytes(arg0);
		return this;
	}

	@Override
	public int writeBytes(java.io.InputStream arg0, int arg1) throws java.io.IOException {
		return source.writeBytes(arg0, arg1);
	}

	@Override
	public int writeBytes(java.nio.channels.ScatteringByteChannel arg0, int arg1) throws java.io.IOException {
		return source.writeBytes(arg0, arg1);
	}

	@Override
	public int writeBytes(java.nio.channels.FileChannel arg0, long arg1, int arg2) throws java.io.IOException {
		return source.writeBytes(arg0, arg1, arg2);
	}

	@Override
	public FriendlyByteBuf writeZero(int arg0) {
		source.writeZero(arg0);
		return this;
	}

	@Override
	public int writeCharSequence(CharSequence arg0, java.nio.charset.Charset arg1) {
		return source.writeCharSequence(arg0, arg1);
	}

	@Override
	public int indexOf(int arg0, int arg1, byte arg2) {
		return source.indexOf(arg0, arg1, arg2);
	}

	@Override
	public int bytesBefore(byte arg0) {
		return source.bytesBefore(arg0);
	}

	@Override
	public int bytesBefore(int arg0, byte arg1) {
		return source.bytesBefore(arg0, arg1);
	}

	@Override
	public int bytesBefore(int arg0, int arg1, byte arg2) {
		return source.bytesBefore(arg0, arg1, arg2);
	}

	@Override
	public int forEachByte(io.netty.util.ByteProcessor arg0) {
		return source.forEachByte(arg0);
	}

	@Override
	public int forEachByte(int arg0, int arg1, io.netty.util.ByteProcessor arg2) {
		return source.forEachByte(arg0, arg1, arg2);
	}

	@Override
	public int forEachByteDesc(io.netty.util.ByteProcessor arg0) {
		return source.forEachByteDesc(arg0);
	}

	@Override
	public int forEachByteDesc(int arg0, int arg1, io.netty.util.ByteProcessor arg2) {
		return source.forEachByteDesc(arg0, arg1, arg2);
	}

	@Override
	public ByteBuf copy() {
		return source.copy();
	}

	@Override
	public ByteBuf copy(int arg0, int arg1) {
		return source.copy(arg0, arg1);
	}

	@Override
	public ByteBuf slice() {
		return source.slice();
	}

	@Override
	public ByteBuf retainedSlice() {
		return source.retainedSlice();
	}

	@Override
	public ByteBuf slice(int arg0, int arg1) {
		return source.slice(arg0, arg1);
	}

	@Override
	public ByteBuf retainedSlice(int arg0, int arg1) {
		return source.retainedSlice(arg0, arg1);
	}

	@Override
	public ByteBuf duplicate() {
		return source.duplicate();
	}

	@Override
	public ByteBuf retainedDuplicate() {
		return source.retainedDuplicate();
	}

	@Override
	public int nioBufferCount() {
		return source.nioBufferCount();
	}

	@Override
	public java.nio.ByteBuffer nioBuffer() {
		return source.nioBuffer();
	}

	@Override
	public java.nio.ByteBuffer nioBuffer(int arg0, int arg1) {
		return source.nioBuffer(arg0, arg1);
	}

	@Override
	public java.nio.ByteBuffer internalNioBuffer(int arg0, int arg1) {
		return source.internalNioBuffer(arg0, arg1);
	}

	@Override
	public java.nio.ByteBuffer[] nioBuffers() {
		return source.nioBuffers();
	}

	@Override
	public java.nio.ByteBuffer[] nioBuffers(int arg0, int arg1) {
		return source.nioBuffers(arg0, arg1);
	}

	@Override
	public boolean hasArray() {
		return source.hasArray();
	}

	@Override
	public byte[] array() {
		return source.array();
	}

	@Override
	public int arrayOffset() {
		return source.arrayOffset();
	}

	@Override
	public boolean hasMemoryAddress() {
		return source.hasMemoryAddress();
	}

	@Override
	public long memoryAddress() {
		return source.memoryAddress();
	}

	@Override
	public String toString(java.nio.charset.Charset arg0) {
		return source.toString(arg0);
	}

	@Override
	public String toString(int arg0, int arg1, java.nio.charset.Charset arg2) {
		return source.toString(arg0, arg1, arg2);
	}

	@Override
	public int hashCode() {
		return source.hashCode();
	}

	@Override
	public boolean equals(Object arg0) {
		return source.equals(arg0);
	}

	@Override
	public int compareTo(ByteBuf arg0) {
		return source.compareTo(arg0);
	}

	@Override
	public String toString() {
		return source.toString();
	}

	@Override
	public FriendlyByteBuf retain(int arg0) {
		source.retain(arg0);
		return this;
	}

	@Override
	public FriendlyByteBuf retain() {
		source.retain();
		return this;
	}

	@Override
	public FriendlyByteBuf touch() {
		source.touch();
		return this;
	}

	@Override
	public FriendlyByteBuf touch(Object arg0) {
		source.touch(arg0);
		return this;
	}

	@Override
	public int refCnt() {
		return source.refCnt();
	}

	@Override
	public boolean release() {
		return source.release();
	}

	@Override
	public boolean release(int decrement) {
		return source.release(decrement);
	}
}
