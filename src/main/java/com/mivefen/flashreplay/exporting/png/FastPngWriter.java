package com.mivefen.flashreplay.exporting.png;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes tightly packed RGBA frames as 8-bit PNGs (RGBA, or RGB when alpha is dropped) with the
 * Sub filter and a chosen zlib level; level 1 is fast and still shrinks flat game frames well.
 */
public final class FastPngWriter {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final int FILTER_SUB = 1;

    private FastPngWriter() {
    }

    /** zlib levels run from 0 (stored) to 9. */
    public static int clampLevel(int level) {
        return Math.max(Deflater.NO_COMPRESSION, Math.min(Deflater.BEST_COMPRESSION, level));
    }

    public static void write(Path file, ByteBuffer rgba, int width, int height, boolean alpha, int level) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(encode(rgba, width, height, alpha, level));
        }
    }

    public static byte[] encode(ByteBuffer rgba, int width, int height, boolean alpha, int level) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("PNG size must be positive: " + width + "x" + height);
        }
        long needed = (long) width * height * 4;
        if (rgba.remaining() < needed) {
            throw new IllegalArgumentException("RGBA buffer holds " + rgba.remaining() + " bytes, need " + needed);
        }
        int channels = alpha ? 4 : 3;
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(width * height + 1024);
        Deflater deflater = new Deflater(clampLevel(level));
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(compressed, deflater, 64 * 1024)) {
            byte[] row = new byte[1 + width * channels];
            int base = rgba.position();
            for (int y = 0; y < height; y++) {
                row[0] = FILTER_SUB;
                int src = base + y * width * 4;
                int dst = 1;
                for (int x = 0; x < width; x++, src += 4) {
                    for (int c = 0; c < channels; c++, dst++) {
                        int value = rgba.get(src + c);
                        // Sub: each byte minus the same channel of the pixel to its left.
                        int left = x == 0 ? 0 : rgba.get(src - 4 + c);
                        row[dst] = (byte) (value - left);
                    }
                }
                zlib.write(row);
            }
        } catch (IOException e) {
            throw new IllegalStateException("In-memory PNG compression failed", e);
        } finally {
            deflater.end();
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream(compressed.size() + 64);
        try {
            png.write(SIGNATURE);
            ByteArrayOutputStream header = new ByteArrayOutputStream(13);
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.writeByte(8);
            headerData.writeByte(alpha ? 6 : 2);
            headerData.writeByte(0);
            headerData.writeByte(0);
            headerData.writeByte(0);
            writeChunk(png, "IHDR", header.toByteArray());
            writeChunk(png, "IDAT", compressed.toByteArray());
            writeChunk(png, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException("In-memory PNG write failed", e);
        }
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        chunk.writeInt(data.length);
        chunk.write(typeBytes);
        chunk.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        chunk.writeInt((int) crc.getValue());
    }
}
