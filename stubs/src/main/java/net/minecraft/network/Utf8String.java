// Stand-in for Minecraft's Utf8String (host; not rebuilt): VarInt byte length + UTF-8 bytes, with character limits.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

public final class Utf8String {
	private Utf8String() {
	}

	public static String read(ByteBuf input, int maxLength) {
		int maxBytes = ByteBufUtil.utf8MaxBytes(maxLength);
		int length = VarInt.read(input);
		if (length > maxBytes) {
			throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
		}
		if (length < 0) {
			throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
		}
		int readable = input.readableBytes();
		if (length > readable) {
			throw new DecoderException("Not enough bytes in buffer, expected " + length + ", but got " + readable);
		}
		String result = input.toString(input.readerIndex(), length, StandardCharsets.UTF_8);
		input.readerIndex(input.readerIndex() + length);
		if (result.length() > maxLength) {
			throw new DecoderException("The received string length is longer than maximum allowed (" + result.length() + " > " + maxLength + ")");
		}
		return result;
	}

	public static void write(ByteBuf output, CharSequence value, int maxLength) {
		if (value.length() > maxLength) {
			throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
		}
		byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
		int maxBytes = ByteBufUtil.utf8MaxBytes(maxLength);
		if (bytes.length > maxBytes) {
			throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
		}
		VarInt.write(output, bytes.length);
		output.writeBytes(bytes);
	}
}
