/*
 * Holds the registered snapshot providers in a copy-on-write list and runs them in registration
 * order against one shared sink, which collects everything they emit into a single packet list.
 * Registration returns a closeable handle that removes the provider again. Capture stops at the
 * first provider that throws and discards whatever earlier providers emitted.
 */
package com.mivefen.flashreplay.playback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/**
 * Integration point for mods that contribute extra clientbound packets to a replay snapshot.
 * Registered providers are invoked during snapshot capture; the first provider failure turns the
 * capture into a failed one carrying a description of the failure.
 */
public final class ReplayCustomSnapshotProviders {
    /**
     * Copy-on-write lets capture iterate a stable snapshot of the list while other threads
     * register or close providers.
     */
    private static final CopyOnWriteArrayList<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ReplayCustomSnapshotProviders() {
    }

    @FunctionalInterface
    public interface Provider {
        void captureSnapshot(ReplayServer server, Consumer<Packet<? super ClientGamePacketListener>> sink);
    }

    public interface Registration extends AutoCloseable {
        @Override
        void close();
    }

    public static Registration register(Provider provider) {
        Objects.requireNonNull(provider, "provider");
        PROVIDERS.add(provider);
        // remove drops only one equal entry, so a provider registered twice needs both of its
        // handles closed.
        return () -> PROVIDERS.remove(provider);
    }

    public static boolean hasRegisteredProviders() {
        return !PROVIDERS.isEmpty();
    }

    static Capture capture(ReplayServer server) {
        return capture(server, PROVIDERS);
    }

    static Capture capture(ReplayServer server, List<Provider> providers) {
        Objects.requireNonNull(providers, "providers");
        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
        Consumer<Packet<? super ClientGamePacketListener>> sink = packets::add;
        for (Provider provider : providers) {
            try {
                provider.captureSnapshot(server, sink);
            } catch (Throwable t) {
                return Capture.failed(providerFailure(provider, t));
            }
        }
        return Capture.complete(packets);
    }

    private static String providerFailure(Provider provider, Throwable throwable) {
        // A null or blank message falls back to the exception class name, giving for example "...
        // failed: java.lang.IllegalStateException".
        String message = throwable.getMessage();
        return "custom snapshot provider " + provider.getClass().getName() + " failed: "
                + (message == null || message.isBlank() ? throwable.getClass().getName() : message);
    }

    record Capture(
            boolean complete,
            List<Packet<? super ClientGamePacketListener>> packets,
            String blocker) {
        Capture {
            // Makes an immutable copy. List.copyOf also rejects a null packet by throwing a
            // NullPointerException.
            packets = List.copyOf(packets);
            // Callers can rely on blocker being non-null.
            blocker = blocker == null ? "" : blocker;
        }

        static Capture complete(List<Packet<? super ClientGamePacketListener>> packets) {
            return new Capture(true, packets, "");
        }

        static Capture failed(String blocker) {
            return new Capture(false, List.of(), blocker);
        }
    }
}
