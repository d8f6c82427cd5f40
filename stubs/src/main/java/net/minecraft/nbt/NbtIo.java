// Stand-in for Minecraft's NbtIo (host; not rebuilt): the binary NBT reader/writer (big-endian, modified UTF-8 names).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
	private NbtIo() {
	}

	public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
		try (InputStream input = Files.newInputStream(file)) {
			return readCompressed(input, accounter);
		}
	}

	public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
		return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
	}

	public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
		// The file is opened with the default open options; Minecraft also passes
		// StandardOpenOption.SYNC here.
		try (OutputStream output = Files.newOutputStream(file)) {
			writeCompressed(tag, output);
		}
	}

	public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
		write(tag, data);
		data.close();
	}

	public static CompoundTag read(DataInput input) throws IOException {
		return read(input, NbtAccounter.unlimitedHeap());
	}

	public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
		if (readUnnamedTag(input, accounter) instanceof CompoundTag compound) {
			return compound;
		}
		throw new IOException("Root tag must be a named compound tag");
	}

	public static void write(CompoundTag tag, DataOutput output) throws IOException {
		writeUnnamedTag(tag, output);
	}

	public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		if (tag.getId() != Tag.TAG_END) {
			output.writeUTF("");
			tag.write(output);
		}
	}

	public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
		byte type = input.readByte();
		if (type == Tag.TAG_END) {
			return EndTag.INSTANCE;
		}
		input.readUTF();
		// An IOException from the payload propagates unchanged; Minecraft catches it and rethrows
		// a ReportedNbtException that carries a crash report.
		return readPayload(type, input, accounter);
	}

	public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		if (tag.getId() != Tag.TAG_END) {
			tag.write(output);
		}
	}

	public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
		byte type = input.readByte();
		// Payload IOExceptions propagate unchanged here too, where Minecraft wraps them in a
		// ReportedNbtException.
		return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(type, input, accounter);
	}

	static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
		switch (type) {
			case Tag.TAG_END:
				return EndTag.INSTANCE;
			case Tag.TAG_BYTE:
				accounter.accountBytes(9);
				return ByteTag.valueOf(input.readByte());
			case Tag.TAG_SHORT:
				accounter.accountBytes(10);
				return ShortTag.valueOf(input.readShort());
			case Tag.TAG_INT:
				accounter.accountBytes(12);
				return IntTag.valueOf(input.readInt());
			case Tag.TAG_LONG:
				accounter.accountBytes(16);
				return LongTag.valueOf(input.readLong());
			case Tag.TAG_FLOAT:
				accounter.accountBytes(12);
				return FloatTag.valueOf(input.readFloat());
			case Tag.TAG_DOUBLE:
				accounter.accountBytes(16);
				return DoubleTag.valueOf(input.readDouble());
			case Tag.TAG_BYTE_ARRAY: {
				int length = arrayLength(input, accounter, 1);
				byte[] data = new byte[length];
				input.readFully(data);
				return new ByteArrayTag(data);
			}
			case Tag.TAG_STRING: {
				accounter.accountBytes(36);
				String value = input.readUTF();
				accounter.accountBytes(2L * value.length());
				return StringTag.valueOf(value);
			}
			case Tag.TAG_LIST:
				return readList(input, accounter);
			case Tag.TAG_COMPOUND:
				return readCompound(input, accounter);
			case Tag.TAG_INT_ARRAY: {
				int length = arrayLength(input, accounter, 4);
				int[] data = new int[length];
				for (int i = 0; i < length; i++) {
					data[i] = input.readInt();
				}
				return new IntArrayTag(data);
			}
			case Tag.TAG_LONG_ARRAY: {
				int length = arrayLength(input, accounter, 8);
				long[] data = new long[length];
				for (int i = 0; i < length; i++) {
					data[i] = input.readLong();
				}
				return new LongArrayTag(data);
			}
			default:
				throw new IOException("Invalid tag id: " + type);
		}
	}

	private static int arrayLength(DataInput input, NbtAccounter accounter, int elementSize) throws IOException {
		accounter.accountBytes(24);
		int length = input.readInt();
		if (length < 0) {
			throw new IOException("Negative array length " + length);
		}
		accounter.accountBytes((long) elementSize * length);
		return length;
	}

	private static ListTag readList(DataInput input, NbtAccounter accounter) throws IOException {
		accounter.accountBytes(37);
		accounter.pushDepth();
		try {
			byte type = input.readByte();
			int count = input.readInt();
			if (type == Tag.TAG_END && count > 0) {
				throw new IOException("Missing type on ListTag");
			}
			accounter.accountBytes(4L * Math.max(count, 0));
			List<Tag> list = new ArrayList<>(Math.min(Math.max(count, 0), 512));
			for (int i = 0; i < count; i++) {
				Tag tag = readPayload(type, input, accounter);
				list.add(tag instanceof CompoundTag compound ? ListTag.unwrap(compound) : tag);
			}
			return new ListTag(list);
		} finally {
			accounter.popDepth();
		}
	}

	private static CompoundTag readCompound(DataInput input, NbtAccounter accounter) throws IOException {
		accounter.accountBytes(48);
		accounter.pushDepth();
		try {
			Map<String, Tag> map = new HashMap<>();
			byte type;
			while ((type = input.readByte()) != Tag.TAG_END) {
				String key = input.readUTF();
				accounter.accountBytes(28L + 2L * key.length());
				Tag tag = readPayload(type, input, accounter);
				if (map.put(key, tag) == null) {
					accounter.accountBytes(36);
				}
			}
			return new CompoundTag(map);
		} finally {
			accounter.popDepth();
		}
	}
}
