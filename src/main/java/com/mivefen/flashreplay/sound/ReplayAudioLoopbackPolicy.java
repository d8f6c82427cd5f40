/*
 * Chooses between an OpenAL Soft loopback device and caller-supplied factories for the normal
 * device and context. A caller first derives one flag from shouldUseLoopbackDevice, then passes
 * that same flag to the logging, device-opening and context-creating methods so all three agree.
 * openDevice must run before createContext, whose audioDevice argument is the handle it returned.
 * The loopback context always renders 32-bit float samples at a fixed rate, in mono or stereo
 * according to the export settings.
 */
package com.mivefen.flashreplay.sound;

import com.mivefen.flashreplay.exporting.ExportJob;

import java.nio.IntBuffer;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryStack;

/**
 * Decides when the client should route replay audio to OpenAL's software
 * loopback device. The loopback device is used only while exporting with audio
 * recording enabled; otherwise the normal OpenAL device and context are used.
 */
public final class ReplayAudioLoopbackPolicy {

    /**
     * Sample rate in Hz, sent as the ALC_FREQUENCY value of the loopback context.
     */
    private static final int EXPORT_AUDIO_SAMPLE_RATE = 48000;
    private static final String LOOPBACK_LOG_LINE = "Enabling loopback device for recording audio";

    private ReplayAudioLoopbackPolicy() {
    }

    public static boolean shouldUseLoopbackDevice(boolean exportingReplay, boolean exportRecordAudio) {
        return exportingReplay && exportRecordAudio;
    }

    public static boolean shouldUseLoopbackDevice(boolean exportingReplay, @Nullable ExportJob exportJob) {
        // A null job counts as audio recording being off, so exporting without a job still returns
        // false.
        return shouldUseLoopbackDevice(exportingReplay, exportJob != null && exportJob.getSettings().recordAudio());
    }

    public static boolean stereoAudio(@Nullable ExportJob exportJob) {
        return exportJob != null && exportJob.getSettings().stereoAudio();
    }

    public static int loopbackChannelFormat(boolean stereoAudio) {
        return stereoAudio
                ? SOFTLoopback.ALC_STEREO_SOFT
                : SOFTLoopback.ALC_MONO_SOFT;
    }

    public static void logLoopbackDeviceIfNeeded(boolean usingLoopbackDevice, Consumer<String> logLine) {
        Objects.requireNonNull(logLine, "logLine");
        if (usingLoopbackDevice) {
            logLine.accept(LOOPBACK_LOG_LINE);
        }
    }

    public static long openDevice(boolean usingLoopbackDevice, Supplier<Long> openVanillaDevice) {
        Objects.requireNonNull(openVanillaDevice, "openVanillaDevice");
        if (usingLoopbackDevice) {
            // In this branch the vanilla supplier is never called.
            return SOFTLoopback.alcLoopbackOpenDeviceSOFT((CharSequence) null);
        }
        return openVanillaDevice.get();
    }

    public static long createContext(
            boolean usingLoopbackDevice,
            long audioDevice,
            boolean stereoAudio,
            long vanillaAudioDevice,
            IntBuffer vanillaAttributes,
            BiFunction<Long, IntBuffer, Long> createVanillaContext) {
        Objects.requireNonNull(createVanillaContext, "createVanillaContext");
        // Only one device argument is used: audioDevice for loopback, or vanillaAudioDevice with
        // vanillaAttributes otherwise.
        if (usingLoopbackDevice) {
            return createLoopbackContext(audioDevice, stereoAudio);
        }
        return createVanillaContext.apply(vanillaAudioDevice, vanillaAttributes);
    }

    public static IntBuffer writeLoopbackAttributes(IntBuffer buffer, boolean stereoAudio) {
        Objects.requireNonNull(buffer, "buffer");
        // The buffer needs room for seven ints, or put throws BufferOverflowException. clear
        // resets the position to zero so earlier contents are overwritten, and flip sets the limit
        // to 7: three key/value pairs plus the 0 terminator.
        buffer.clear();
        buffer.put(SOFTLoopback.ALC_FORMAT_TYPE_SOFT)
                .put(SOFTLoopback.ALC_FLOAT_SOFT)
                .put(SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT)
                .put(loopbackChannelFormat(stereoAudio))
                .put(ALC10.ALC_FREQUENCY)
                .put(EXPORT_AUDIO_SAMPLE_RATE)
                .put(0)
                .flip();
        return buffer;
    }

    private static long createLoopbackContext(long audioDevice, boolean stereoAudio) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The seven-int buffer fits the attribute list exactly. Its stack memory is released
            // when the try block exits, after alcCreateContext has returned.
            return ALC10.alcCreateContext(audioDevice, writeLoopbackAttributes(stack.callocInt(7), stereoAudio));
        }
    }
}
