// Stand-in for Minecraft's VarInt (host; not rebuilt): 7-bit groups, low first, high bit = more follows; at most 5 bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class VarInt {
	public static final int MAX_VARINT_SIZE = 5;

	private VarInt() {
	}

	public static int getByteSize(int value) {
		for (int i = 1; i < MAX_VARINT_SIZE; i++) {
			if ((value & -1 << i * 7) == 0) {
				return i;
			}
		}
		return MAX_VARINT_SIZE;
	}

	public static boolean hasContinuationBit(byte data) {
		return (data & 0x80) == 0x80;
	}

	public static int read(ByteBuf input) {
		int value = 0;
		int length = 0;
		byte current;
		do {
			current = input.readByte();
			value |= (current & 0x7F) << length++ * 7;
			if (length > MAX_VARINT_SIZE) {
				throw new DecoderException("VarInt too big");
			}
		} while (hasContinuationBit(current));
		return value;
	}

	public static ByteBuf write(ByteBuf output, int value) {
		while ((value & -128) != 0) {
			output.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		output.writeByte(value);
		return output;
	}
}
