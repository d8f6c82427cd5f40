// Stand-in for Minecraft's VarLong (host; not rebuilt): VarInt's scheme for longs; at most 10 bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class VarLong {
	public static final int MAX_VARLONG_SIZE = 10;

	private VarLong() {
	}

	public static int getByteSize(long value) {
		for (int i = 1; i < MAX_VARLONG_SIZE; i++) {
			if ((value & -1L << i * 7) == 0L) {
				return i;
			}
		}
		return MAX_VARLONG_SIZE;
	}

	public static long read(ByteBuf input) {
		long value = 0L;
		int length = 0;
		byte current;
		do {
			current = input.readByte();
			value |= (long) (current & 0x7F) << length++ * 7;
			if (length > MAX_VARLONG_SIZE) {
				throw new DecoderException("VarLong too big");
			}
		} while ((current & 0x80) == 0x80);
		return value;
	}

	public static ByteBuf write(ByteBuf output, long value) {
		while ((value & -128L) != 0L) {
			output.writeByte((int) (value & 0x7FL) | 0x80);
			value >>>= 7;
		}
		output.writeByte((int) value);
		return output;
	}
}
