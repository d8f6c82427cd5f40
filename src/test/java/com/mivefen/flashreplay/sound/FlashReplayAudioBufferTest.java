/*
 * Checks that FlashReplayAudioBuffer.load turns an imported WAV into 48 kHz stereo PCM with the
 * right duration and waveform, and that a file ffmpeg cannot decode gives the shared EMPTY buffer.
 * The test is skipped unless an ffmpeg binary is on PATH and the provisioner becomes ready within
 * ten seconds. The input is built in memory and written with javax.sound, so its content is known
 * exactly.
 */
package com.mivefen.flashreplay.sound;

import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class FlashReplayAudioBufferTest {
    @Test
    void importedWavDecodesToStereo48kPcmWithItsWaveform(@TempDir Path folder) throws Exception {
        assumeTrue(onPath("ffmpeg"), "ffmpeg is not on PATH");
        assumeTrue(FfmpegCliProvisioner.initialize(folder.resolve("cache"), folder, "").blockUntilReady(Duration.ofSeconds(10)));

        // Half a second of 22.05 kHz mono: a quiet first half, a loud square wave in the second.
        int frames = 11025;
        // Each 16-bit mono frame takes two bytes, so 11025 frames fill 22050 bytes, little-endian
        // to match the format below.
        ByteBuffer samples = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Frames 0 to 5511 stay silent (11025 / 2 = 5512). After that the sign flips every 25
            // frames, a 50-frame period at full ±16000.
            samples.putShort((short) (i < frames / 2 ? 0 : (i / 25 % 2 == 0 ? 16000 : -16000)));
        }
        // The format is 22050 Hz, 16 bits, one channel, signed, with bigEndian false.
        AudioFormat mono = new AudioFormat(22050, 16, 1, true, false);
        Path wav = folder.resolve("clip.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples.array()), mono, frames),
                AudioFileFormat.Type.WAVE, wav.toFile());

        FlashReplayAudioBuffer buffer = FlashReplayAudioBuffer.load(wav);
        assertEquals(48000.0f, buffer.audioFormat().getSampleRate());
        assertEquals(2, buffer.audioFormat().getChannels());
        // 11025 frames at 22050 Hz is 0.5 s, and resampling to 48 kHz must keep that within 0.01
        // s.
        assertEquals(0.5f, buffer.durationInSeconds(), 0.01f);
        // Two buckets split the clip into its silent and loud halves.
        byte[] waveform = buffer.getAveragedWaveform(2);
        assertEquals(2, waveform.length);
        assertTrue(waveform[0] < waveform[1], "the loud half draws higher than the quiet half");

        // A file ffmpeg cannot decode gives the empty buffer.
        Path garbage = Files.write(folder.resolve("noise.wav"), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertSame(FlashReplayAudioBuffer.EMPTY, FlashReplayAudioBuffer.load(garbage));
    }

    /**
     * Looks for an executable file with exactly the given name in each PATH directory, and answers
     * false when PATH is unset.
     */
    private static boolean onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) return false;
        for (String dir : path.split(File.pathSeparator)) {
            if (Files.isExecutable(Path.of(dir, tool))) return true;
        }
        return false;
    }
}
