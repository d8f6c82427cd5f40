package com.mivefen.flashreplay.exporting;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * A small pool of read-back framebuffers, so the GPU copy of one frame overlaps the rendering of
 * the next. Downloads finish in the order they started; each finished image is flipped upright
 * and scaled to the export size (averaged when supersampling) before it is handed on.
 */
final class SaveableFramebufferQueue implements AutoCloseable {
    private final int exportWidth;
    private final int exportHeight;
    private final Deque<SaveableFramebuffer> free = new ArrayDeque<>();
    private final Deque<Pending> pending = new ArrayDeque<>();
    private final List<DownloadedFrame> downloaded = new ArrayList<>();

    record DownloadedFrame(NativeImage image, @Nullable FloatBuffer audio) {
    }

    private record Pending(SaveableFramebuffer framebuffer, int width, int height, boolean ssaa) {
    }

    SaveableFramebufferQueue(int exportWidth, int exportHeight, int size) {
        this.exportWidth = exportWidth;
        this.exportHeight = exportHeight;
        for (int i = 0; i < size; i++) {
            free.add(new SaveableFramebuffer());
        }
    }

    /** A framebuffer ready for a new download; finishes the oldest download when none is free. */
    SaveableFramebuffer take() {
        if (free.isEmpty()) {
            finishOldest();
        }
        return free.removeFirst();
    }

    void startDownload(RenderTarget renderTarget, SaveableFramebuffer saveable, boolean ssaa) {
        GpuTexture color = renderTarget.getColorTexture();
        int width = color.getWidth(0);
        int height = color.getHeight(0);
        try {
            saveable.startDownload(renderTarget, width, height);
        } catch (RuntimeException e) {
            saveable.audioBuffer = null;
            free.addLast(saveable);
            throw e;
        }
        pending.addLast(new Pending(saveable, width, height, ssaa));
    }

    /** Finished frames in capture order; with waitForAll, every started download is finished first. */
    List<DownloadedFrame> drainDownloaded(boolean waitForAll) {
        while (waitForAll && !pending.isEmpty()) {
            finishOldest();
        }
        List<DownloadedFrame> frames = List.copyOf(downloaded);
        downloaded.clear();
        return frames;
    }

    private void finishOldest() {
        Pending oldest = pending.removeFirst();
        SaveableFramebuffer framebuffer = oldest.framebuffer();
        FloatBuffer audio = framebuffer.audioBuffer;
        framebuffer.audioBuffer = null;
        try {
            NativeImage captured = framebuffer.finishDownload(oldest.width(), oldest.height());
            downloaded.add(new DownloadedFrame(toExportImage(captured, oldest.ssaa()), audio));
        } finally {
            free.addLast(framebuffer);
        }
    }

    /** Applies the capture blit plan on the CPU: vertical flip, then nearest or box-averaged scaling. */
    private NativeImage toExportImage(NativeImage captured, boolean ssaa) {
        ExportFramebufferBlitPlan plan = ExportFramebufferBlitPlan.capture(
                captured.getWidth(), captured.getHeight(), exportWidth, exportHeight, ssaa);
        NativeImage out = new NativeImage(NativeImage.Format.RGBA, exportWidth, exportHeight, false);
        try {
            int srcWidth = plan.srcX1() - plan.srcX0();
            int srcHeight = plan.srcY1() - plan.srcY0();
            int dstWidth = plan.dstX1() - plan.dstX0();
            int dstHeight = plan.dstY1() - plan.dstY0();
            for (int y = 0; y < dstHeight; y++) {
                double sy0 = plan.srcY0() + (double) srcHeight * y / dstHeight;
                double sy1 = plan.srcY0() + (double) srcHeight * (y + 1) / dstHeight;
                for (int x = 0; x < dstWidth; x++) {
                    double sx0 = plan.srcX0() + (double) srcWidth * x / dstWidth;
                    double sx1 = plan.srcX0() + (double) srcWidth * (x + 1) / dstWidth;
                    int argb = plan.filter() == GL11.GL_LINEAR
                            ? average(captured, sx0, sx1, sy0, sy1)
                            : captured.getPixel(clamp((int) Math.floor((sx0 + sx1) / 2), captured.getWidth()),
                                    clamp((int) Math.floor((sy0 + sy1) / 2), captured.getHeight()));
                    out.setPixel(plan.dstX0() + x, plan.dstY0() + y, argb);
                }
            }
        } catch (RuntimeException e) {
            out.close();
            throw e;
        } finally {
            captured.close();
        }
        return out;
    }

    private static int average(NativeImage image, double x0, double x1, double y0, double y1) {
        int fromX = clamp((int) Math.floor(Math.min(x0, x1)), image.getWidth());
        int toX = clamp((int) Math.ceil(Math.max(x0, x1)) - 1, image.getWidth());
        int fromY = clamp((int) Math.floor(Math.min(y0, y1)), image.getHeight());
        int toY = clamp((int) Math.ceil(Math.max(y0, y1)) - 1, image.getHeight());
        long a = 0, r = 0, g = 0, b = 0;
        int count = 0;
        for (int y = fromY; y <= toY; y++) {
            for (int x = fromX; x <= toX; x++) {
                int argb = image.getPixel(x, y);
                a += argb >>> 24;
                r += (argb >> 16) & 0xFF;
                g += (argb >> 8) & 0xFF;
                b += argb & 0xFF;
                count++;
            }
        }
        return (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    @Override
    public void close() {
        for (DownloadedFrame frame : downloaded) {
            frame.image().close();
        }
        downloaded.clear();
        for (Pending p : pending) {
            p.framebuffer().close();
        }
        pending.clear();
        for (SaveableFramebuffer framebuffer : free) {
            framebuffer.close();
        }
        free.clear();
    }
}
