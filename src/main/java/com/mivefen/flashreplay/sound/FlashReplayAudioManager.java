package com.mivefen.flashreplay.sound;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.sounds.SoundEngine;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;

/**
 * Decoded imported audio, cached per path and loaded in the background, and its playback through
 * the game's OpenAL context.
 */
public final class FlashReplayAudioManager {
    private static final Map<Path, FlashReplayAudioBuffer> BUFFERS = new ConcurrentHashMap<>();
    private static final Set<Path> LOADING = ConcurrentHashMap.newKeySet();
    /** OpenAL buffer names, one per decoded buffer, created on first play. */
    private static final Map<FlashReplayAudioBuffer, Integer> AL_BUFFERS = new IdentityHashMap<>();
    /** How far the playing clip may drift from the asked position before it is restarted. */
    private static final float IN_STEP_SECONDS = 0.1F;
    private static int source = 0;
    private static @Nullable FlashReplayAudioBuffer playingBuffer;
    private static int playingStartTick;
    private static float playingSpeed;

    private FlashReplayAudioManager() {
    }

    public static @Nullable FlashReplayAudioBuffer getBufferIfPresent(Path path) {
        return BUFFERS.get(path);
    }

    /** Starts decoding {@code path} unless it is decoded or being decoded already. */
    public static void requestBufferAsync(Path path) {
        if (BUFFERS.containsKey(path) || !LOADING.add(path)) {
            return;
        }
        FlashReplayThreads.startVirtual("flashreplay-audio-load", () -> {
            try {
                BUFFERS.put(path, FlashReplayAudioBuffer.load(path));
            } catch (Throwable t) {
                FlashReplay.LOGGER.error("Failed to load audio {}", path, t);
                BUFFERS.put(path, FlashReplayAudioBuffer.EMPTY);
            } finally {
                LOADING.remove(path);
            }
        });
    }

    /**
     * Plays {@code buffer} from {@code seconds} into the clip at {@code speed} (1 = normal), replacing
     * the clip playing before. It is asked every frame while an audio keyframe covers the playhead,
     * so the same clip still playing in step is kept rather than restarted. Runs on the render
     * thread, which owns the sound engine's context.
     */
    public static synchronized void playAt(SoundEngine soundEngine, FlashReplayAudioBuffer buffer, int startTick, float seconds, float speed) {
        if (source != 0 && buffer == playingBuffer && startTick == playingStartTick && speed == playingSpeed
                && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING
                && Math.abs(AL10.alGetSourcef(source, AL11.AL_SEC_OFFSET) - seconds) < IN_STEP_SECONDS) {
            return;
        }
        stop();
        if (soundEngine == null || buffer == null || buffer == FlashReplayAudioBuffer.EMPTY) {
            return;
        }
        if (seconds < 0 || seconds >= buffer.durationInSeconds() || speed <= 0) {
            return;
        }
        if (ALC10.alcGetCurrentContext() == 0L) {
            return;
        }
        int alBuffer = AL_BUFFERS.computeIfAbsent(buffer, FlashReplayAudioManager::uploadBuffer);
        source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, alBuffer);
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSourcef(source, AL10.AL_PITCH, speed);
        AL10.alSourcef(source, AL11.AL_SEC_OFFSET, seconds);
        AL10.alSourcePlay(source);
        playingBuffer = buffer;
        playingStartTick = startTick;
        playingSpeed = speed;
    }

    /** Stops the clip that is playing, if any. */
    public static synchronized void stop() {
        if (source != 0) {
            AL10.alSourceStop(source);
            AL10.alDeleteSources(source);
            source = 0;
        }
    }

    private static int uploadBuffer(FlashReplayAudioBuffer buffer) {
        ByteBuffer pcm = buffer.pcm();
        ByteBuffer direct = BufferUtils.createByteBuffer(pcm.remaining());
        direct.put(pcm).flip();
        int format = buffer.audioFormat().getChannels() == 2 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
        int alBuffer = AL10.alGenBuffers();
        AL10.alBufferData(alBuffer, format, direct, (int) buffer.audioFormat().getSampleRate());
        return alBuffer;
    }
}
