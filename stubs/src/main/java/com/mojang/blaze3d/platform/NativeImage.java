// Stand-in for Minecraft's NativeImage (host; not rebuilt): RGBA pixels in off-heap memory, PNG read/write through ImageIO.
package com.mojang.blaze3d.platform;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

public class NativeImage implements AutoCloseable {
    /**
     * Off-heap memory comes from sun.misc.Unsafe in this stub, where Minecraft's NativeImage
     * allocates through LWJGL's MemoryUtil.
     */
    private static final sun.misc.Unsafe UNSAFE = unsafe();
    private final Format format;
    private final int width;
    private final int height;
    public final long size;
    public long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.size = (long) width * height * format.components();
        this.pixels = UNSAFE.allocateMemory(this.size);
        if (useCalloc) {
            UNSAFE.setMemory(this.pixels, this.size, (byte) 0);
        }
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public static NativeImage read(InputStream stream) throws IOException {
        // Decoding goes through Java's ImageIO here, so the formats accepted are ImageIO's, not
        // those of the STB image decoder that Minecraft uses.
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Could not load image: unsupported format");
        }
        NativeImage image = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < decoded.getHeight(); y++) {
            for (int x = 0; x < decoded.getWidth(); x++) {
                image.setPixel(x, y, decoded.getRGB(x, y));
            }
        }
        return image;
    }

    public Format format() { return this.format; }
    public int getWidth() { return this.width; }
    public int getHeight() { return this.height; }

    private long offset(int x, int y) {
        if (this.format != Format.RGBA) {
            throw new IllegalArgumentException("getPixel only works on RGBA images; have " + this.format);
        }
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, this.width, this.height));
        }
        if (this.pixels == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return this.pixels + ((long) x + (long) y * this.width) * 4L;
    }

    /** Stored bytes are R, G, B, A; read as ABGR, returned as ARGB. */
    public int getPixel(int x, int y) {
        int abgr = UNSAFE.getInt(offset(x, y));
        return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
    }

    public void setPixel(int x, int y, int argb) {
        int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
        UNSAFE.putInt(offset(x, y), abgr);
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                out.setRGB(x, y, getPixel(x, y));
            }
        }
        Files.createDirectories(path.toAbsolutePath().getParent());
        // PNG encoding is ImageIO's here, where Minecraft writes the file with STB's image writer.
        if (!ImageIO.write(out, "png", path.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        if (this.pixels != 0L) {
            UNSAFE.freeMemory(this.pixels);
            this.pixels = 0L;
        }
    }

    private static sun.misc.Unsafe unsafe() {
        try {
            Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (sun.misc.Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) { this.components = components; }

        public int components() { return this.components; }
    }
}
