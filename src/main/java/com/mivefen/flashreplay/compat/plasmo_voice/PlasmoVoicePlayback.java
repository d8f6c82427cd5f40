package com.mivefen.flashreplay.compat.plasmo_voice;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;
import com.mivefen.flashreplay.util.RateLimitedLog;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.system.MemoryUtil;

/**
 * Client-side playback for replayed Plasmo Voice audio through OpenAL.
 */
public final class PlasmoVoicePlayback {

    /**
     * Plasmo Voice PCM rate.
     */
    private static final int SAMPLE_RATE_HZ = 48000;

    private static final String RL_KEY = "PlasmoVoicePlayback.play-error";

    /**
     * Both maps are only touched inside tasks passed to Minecraft.execute, so they stay on the
     * client thread and need no locking. The maps share keys: a speaker has a buffer deque exactly
     * when it has a source.
     */
    private static final Map<java.util.UUID, Integer> SOURCE_BY_UUID = new HashMap<>();
    private static final Map<java.util.UUID, Deque<Integer>> BUFFERS_BY_UUID = new HashMap<>();
    /**
     * Volatile because play() may run off the client thread. Once cleared, the flag is never set
     * again, so the integration stays off until restart.
     */
    private static volatile boolean talkingHeadsAvailable = true;

    private static volatile Method talkingHeadsApply = null;

    private PlasmoVoicePlayback() {
    }

    public static void play(ReplayVoiceChatSound packet) {
        if (packet == null) {
            return;
        }

        java.util.UUID source = packet.source();
        short[] samples = packet.samples();
        if (source == null || samples == null || samples.length == 0) {
            return;
        }

        // The position is resolved before the hop so the queued task only captures plain values.
        final Vec3 worldPosition = resolveWorldPosition(packet);

        // The Talking Heads level is applied on the calling thread, before the main-thread hop.
        tryApplyTalkingHeads(source, samples);

        // OpenAL calls must happen on the client thread, where the sources are created and
        // deleted.
        Minecraft.getInstance().execute(() -> queueSamples(source, samples, worldPosition));
    }

    /**
     * Extracts the world position from a locational packet, or {@code null} when the
     * packet is non-positional. A null position makes {@link #setSourcePosition} place the
     * source relative to the listener.
     */
    static Vec3 resolveWorldPosition(ReplayVoiceChatSound packet) {
        if (packet instanceof ReplayVoiceChatSound.SoundLocational loc) {
            return loc.position();
        }
        return null;
    }

    /**
     * Returns the three float components of {@code pos} in (x, y, z) order —
     * the layout that {@code alSource3f} expects.
     */
    static float[] positionArgs(Vec3 pos) {
        return new float[]{(float) pos.x, (float) pos.y, (float) pos.z};
    }

    /**
     * Calls TalkingHeads' {@code AudioUtils.applyHeadVolume(speaker, dbLevel, samples)} via
     * reflection if the mod is present.
     *
     * <p>The method is resolved once and cached in {@link #talkingHeadsApply};
     * subsequent frames skip the {@link Class#forName} call entirely.
     */
    private static void tryApplyTalkingHeads(java.util.UUID speaker, short[] samples) {
        if (!talkingHeadsAvailable) {
            return;
        }
        try {
            Method apply = talkingHeadsApply;
            if (apply == null) {
                // One-time resolution — subsequent frames skip Class.forName entirely.
                Class<?> audioUtils = Class.forName(
                        "me.zipestudio.talkingheads.utils.talkingheads.AudioUtils"
                );
                // getMethod finds only public methods, so the target must be public with exactly
                // (UUID, double, short[]).
                apply = audioUtils.getMethod("applyHeadVolume", java.util.UUID.class, double.class, short[].class);
                talkingHeadsApply = apply;
                FlashReplay.LOGGER.info("[Flash Replay] TalkingHeads detected — replay heads will animate from playback PCM");
            }
            double db = computeAudioLevelDb(samples);
            apply.invoke(null, speaker, db, samples);
        } catch (ClassNotFoundException notInstalled) {
            // A missing class is expected and is not logged.
            talkingHeadsAvailable = false; // TalkingHeads not installed — skip from next frame
        } catch (Throwable t) {
            talkingHeadsAvailable = false; // integration broken — disable and don't spam logs
            FlashReplay.LOGGER.warn(
                    "[Flash Replay] TalkingHeads applyHeadVolume failed — disabling integration: {}",
                    t.toString()
            );
        }
    }

    /**
     * Computes the RMS amplitude of {@code samples} in dBFS (0 dB = full scale).
     * Returns {@code -127.0} for silent or null inputs.
     */
    static double computeAudioLevelDb(short[] samples) {
        if (samples == null || samples.length == 0) {
            return -127.0;
        }
        double sumSq = 0;
        for (short s : samples) {
            // Normalises to about [-1, 1]. A constant 16384 gives rms ≈ 0.5, which is about -6.02
            // dB. Full-scale 32767 gives 0 dB.
            double f = s / 32767.0;
            sumSq += f * f;
        }
        double rms = Math.sqrt(sumSq / samples.length);
        // Silence would give log10(0) = -Infinity, so zero RMS and very quiet frames are floored
        // at -127 dB.
        return rms > 0 ? Math.max(20.0 * Math.log10(rms), -127.0) : -127.0;
    }

    private static void queueSamples(java.util.UUID speaker, short[] samples, Vec3 worldPosition) {
        try {
            Integer src = SOURCE_BY_UUID.get(speaker);
            if (src == null) {
                // The first frame from a speaker creates its source and its buffer deque together;
                // later frames reuse both.
                src = AL10.alGenSources();
                // AL_GAIN — unity gain before distance attenuation.
                AL10.alSourcef(src, AL10.AL_GAIN, 1.0f);
                SOURCE_BY_UUID.put(speaker, src);
                BUFFERS_BY_UUID.put(speaker, new ArrayDeque<>());
            }

            // Set on every frame because one speaker's source can alternate between positional and
            // non-positional packets.
            setSourcePosition(src, worldPosition);

            // Finished buffers are freed before queueing a new one; without this, buffers would
            // pile up for as long as the speaker talks.
            drainProcessed(src, BUFFERS_BY_UUID.get(speaker));

            // Two bytes per 16-bit sample, e.g. 960 samples → 1920 bytes.
            ByteBuffer pcm = MemoryUtil.memAlloc(samples.length * Short.BYTES);
            try {
                // AL_FORMAT_MONO16 expects native-endian 16-bit samples.
                pcm.order(ByteOrder.nativeOrder());
                for (short s : samples) {
                    pcm.putShort(s);
                }
                // Flip so alBufferData sees exactly the bytes written, from position 0.
                pcm.flip();

                int buf = AL10.alGenBuffers();
                // alBufferData copies the data into the AL buffer, so freeing pcm in finally
                // afterwards is valid.
                AL10.alBufferData(buf, AL10.AL_FORMAT_MONO16, pcm, SAMPLE_RATE_HZ);
                AL10.alSourceQueueBuffers(src, buf);
                // Tracked so cleanUp can delete buffers still queued when playback stops.
                BUFFERS_BY_UUID.get(speaker).add(buf);
            } finally {
                MemoryUtil.memFree(pcm);
            }

            // Start the source whenever it is not playing (new, or stopped after its queue ran dry).
            if (AL10.alGetSourcei(src, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                AL10.alSourcePlay(src);
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            // Failures can repeat every frame, so logging is rate limited and reports how many
            // were dropped.
            if (RateLimitedLog.shouldLog(RL_KEY)) {
                long suppressed = RateLimitedLog.drainSuppressed(RL_KEY);
                if (suppressed > 0L) {
                    FlashReplay.LOGGER.error("Error while playing Plasmo Voice audio for {} ({} similar suppressed since last log)", speaker, suppressed, e);
                } else {
                    FlashReplay.LOGGER.error("Error while playing Plasmo Voice audio for {}", speaker, e);
                }
            }
        }
    }

    private static void setSourcePosition(int source, Vec3 worldPosition) {
        if (worldPosition != null) {
            // Source lives at the sender's world position and attenuates
            // by distance from the listener.
            float[] p = positionArgs(worldPosition);
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
            AL10.alSource3f(source, AL10.AL_POSITION, p[0], p[1], p[2]);
        } else {
            // Head-locked: source sits at the listener position.
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(source, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
        }
    }

    private static void drainProcessed(int source, Deque<Integer> buffers) {
        try {
            int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
            // Unqueue returns the oldest processed buffer first, matching queue order.
            for (int i = 0; i < processed; i++) {
                int unqueued = AL10.alSourceUnqueueBuffers(source);
                AL10.alDeleteBuffers(unqueued);
                Iterator<Integer> it = buffers.iterator();
                while (it.hasNext()) {
                    // Comparing Integer with int unboxes, so this compares buffer ids by value.
                    if (it.next() == unqueued) {
                        it.remove();
                        break;
                    }
                }
            }
        } catch (Exception | UnsatisfiedLinkError ignored) {
        }
    }

    public static void cleanUp() {
        // OpenAL calls run on the client thread, where the sources were created.
        Minecraft.getInstance().execute(() -> {
            try {
                // The maps are cleared in finally even if an OpenAL call throws.
                for (Map.Entry<java.util.UUID, Integer> e : SOURCE_BY_UUID.entrySet()) {
                    int src = e.getValue();
                    try {
                        AL10.alSourceStop(src);
                        // Detach all queued buffers so they can be deleted.
                        AL10.alSourcei(src, AL10.AL_BUFFER, 0);
                        Deque<Integer> bufs = BUFFERS_BY_UUID.get(e.getKey());
                        if (bufs != null) {
                            for (int buf : bufs) {
                                AL10.alDeleteBuffers(buf);
                            }
                        }
                        AL10.alDeleteSources(src);
                    } catch (Exception | UnsatisfiedLinkError ignored) {
                    }
                }
            } finally {
                // After clearing, the next frame for any speaker creates a fresh source.
                SOURCE_BY_UUID.clear();
                BUFFERS_BY_UUID.clear();
            }
        });
    }
}
