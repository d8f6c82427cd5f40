/*
 * Copies Sable payloads into the active recording as play-phase custom payload packets. Input is
 * either a payload or an envelope whose public no-argument packet() method is called reflectively
 * to unwrap it. Both paths end in the same policy check, and errors raised while unwrapping,
 * checking or writing come back as false instead of propagating.
 */
package com.mivefen.flashreplay.compat.sable;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.record.Recorder;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class SableLiveMotionCapture {
    /**
     * Caches the public no-argument packet() method for each envelope class, or empty if there is
     * none, so the reflective lookup runs once per class and not on every packet.
     */
    private static final ClassValue<Optional<Method>> ENVELOPE_PACKET_ACCESSOR = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            try {
                Method method = type.getMethod("packet");
                if (method.getParameterCount() != 0) {
                    return Optional.empty();
                }

                return Optional.of(method);
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return Optional.empty();
            }
        }
    };

    private SableLiveMotionCapture() {
    }

    /**
     * Reads the recorder's ready and paused state once and forwards it to the flag-based overload,
     * with recorderPresent true because the null case has already returned. The sink wraps the
     * payload in a ClientboundCustomPayloadPacket and hands it to writePacketAsync.
     */
    public static void capturePayload(Object candidate) {
        Recorder recorder = FlashReplay.RECORDER;
        if (recorder == null) {
            return;
        }

        capturePayload(
                candidate,
                true,
                recorder.readyToWrite(),
                recorder.isPaused(),
                (payload, protocol) -> recorder.writePacketAsync(new ClientboundCustomPayloadPacket(payload), protocol));
    }

    public static void captureAddressedEnvelope(Object envelope) {
        Recorder recorder = FlashReplay.RECORDER;
        if (recorder == null) {
            return;
        }

        captureAddressedEnvelope(
                envelope,
                true,
                recorder.readyToWrite(),
                recorder.isPaused(),
                (payload, protocol) -> recorder.writePacketAsync(new ClientboundCustomPayloadPacket(payload), protocol));
    }

    /**
     * Returns true only when the candidate is a CustomPacketPayload, the policy accepts its type
     * id and the sink returns normally. Anything else, including an exception from the policy or
     * the sink, gives false.
     */
    static boolean capturePayload(Object candidate, boolean recorderPresent,
                                  boolean recorderReady, boolean recorderPaused,
                                  PayloadSink sink) {
        if (candidate instanceof CustomPacketPayload payload) {
            try {
                if (!SableLiveMotionCapturePolicy.shouldCapture(recorderPresent, recorderReady, recorderPaused, payload.type().id())) {
                    return false;
                }

                sink.accept(payload, ConnectionProtocol.PLAY);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }

        return false;
    }

    static boolean captureAddressedEnvelope(Object envelope, boolean recorderPresent,
                                            boolean recorderReady, boolean recorderPaused,
                                            PayloadSink sink) {
        if (envelope == null) {
            return false;
        }

        try {
            // An absent or non-public packet() method yields an empty accessor, so such envelopes
            // are ignored.
            Optional<Method> accessor = ENVELOPE_PACKET_ACCESSOR.get(envelope.getClass());
            if (accessor.isEmpty()) {
                return false;
            }

            // Whatever packet() returns is checked again as a CustomPacketPayload, so a null or
            // unrelated object simply yields false.
            return capturePayload(accessor.get().invoke(envelope), recorderPresent, recorderReady, recorderPaused, sink);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @FunctionalInterface
    interface PayloadSink {
        void accept(CustomPacketPayload payload, ConnectionProtocol protocol);
    }
}
