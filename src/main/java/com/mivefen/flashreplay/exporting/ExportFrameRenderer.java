/*
 * Renders one export frame. It takes a free framebuffer from the download queue, clears the main
 * render target, waits for frame readiness, prepares any Iris shader pipeline, renders, optionally
 * captures this frame's audio samples, updates progress, hands finished downloads to the encoder,
 * then starts this frame's download with the audio attached. The fractional audio sample count
 * comes in as an argument and goes back in the Result for the next call.
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.compat.IrisApiWrapper;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundEngine;

import org.lwjgl.openal.SOFTLoopback;

final class ExportFrameRenderer {
    private ExportFrameRenderer() {
    }

    record Result(double audioSamples, boolean cancel) {
    }

    static Result render(ExportJob exporter, ExportTickContext ctx, DeltaTracker.Timer deltaTracker,
                         FrameEncoder frameEncoder, SaveableFramebufferQueue downloader, double audioSamples) {
        ExportSettings settings = exporter.getSettings();

        // Downloading is async, so we may need to take a framebuffer and wait for it
        SaveableFramebuffer saveable = downloader.take();

        RenderTarget renderTarget = Minecraft.getInstance().getMainRenderTarget();

        // Color is cleared to 0 and depth to 1, the far plane, so the new frame does not show the
        // previous one.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(renderTarget.getColorTexture(), 0, renderTarget.getDepthTexture(), 1);

        // Wait until the frame is ready before rendering
        PerfectFrames.waitUntilFrameReady();

        if (IrisApiWrapper.isIrisAvailable() && IrisApiWrapper.isShaderPackInUse()) {
            IrisApiWrapper.ensurePipelinePreparedForExport();
        }

        long start = System.nanoTime();
        Minecraft.getInstance().gameRenderer.render(deltaTracker, true);
        // Only the gameRenderer call is counted as render time, not waiting or audio capture.
        exporter.progress().renderTimeNanos += System.nanoTime() - start;

        FloatBuffer audioBuffer = null;

        if (settings.recordAudio()) {
            ExportAudioFrame.Plan plan = ExportAudioFrame.planNextFrame(
                    audioSamples, settings.framerate(), settings.stereoAudio());
            // Keeps the leftover fraction; at 30 fps each frame renders 1600 samples, and at 144
            // fps 333.33 adds up until one frame renders 334.
            audioSamples = plan.remainingSamples();
            audioBuffer = ExportAudioFrame.allocateBuffer(plan);

            SoundEngine soundEngine = Minecraft.getInstance().getSoundManager().soundEngine;
            // Without a sound engine or audio library the buffer stays as allocated, and direct
            // buffers start zeroed, so that frame gets silence.
            if (soundEngine != null && soundEngine.library != null) {
                SOFTLoopback.alcRenderSamplesSOFT(soundEngine.library.currentDevice, audioBuffer, plan.renderSamples());
            }
        }

        // Framebuffer size changes are turned off only around finishFrame and turned back on right
        // after.
        exporter.setShouldChangeFramebufferSize(false);
        boolean cancel = exporter.progress().finishFrame(
                renderTarget, exporter.infoRenderTarget(), ctx.frameIndex(), ctx.totalFrames());
        exporter.setShouldChangeFramebufferSize(true);

        // Submit already downloaded frames before starting this frame's download
        exporter.submitDownloadedFrames(frameEncoder, downloader, false);

        // The audio is attached before startDownload so it travels with this frame's pixels.
        saveable.audioBuffer = audioBuffer;
        downloader.startDownload(renderTarget, saveable, settings.ssaa());

        // The caller must pass audioSamples back into the next render call to keep the audio carry
        // intact.
        return new Result(audioSamples, cancel);
    }
}
