// Stand-in for NeoForge's PayloadRegistrar (host; not rebuilt): registers payload types with their codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final HandlerThread thread;
    private final List<Registration<?>> registrations;

    public PayloadRegistrar(String version, List<Registration<?>> registrations) {
        this(version, false, HandlerThread.MAIN, registrations);
    }

    private PayloadRegistrar(String version, boolean optional, HandlerThread thread, List<Registration<?>> registrations) {
        this.version = version;
        this.optional = optional;
        this.thread = thread;
        this.registrations = registrations;
    }

    /** A registrar whose payloads the other side may lack. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, thread, registrations);
    }

    /** A registrar whose handlers run on the given thread (the game's main thread unless set). */
    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, optional, thread, registrations);
    }

    /** Registers a payload the server sends to the client in the play phase. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        for (Registration<?> existing : registrations) {
            if (existing.id().equals(type.id())) {
                throw new IllegalArgumentException("Payload type registered twice: " + type.id());
            }
        }
        registrations.add(new Registration<>(type.id(), version, optional, thread, codec, handler));
        return this;
    }

    /** One registered play-to-client payload type. */
    public record Registration<T extends CustomPacketPayload>(Identifier id, String version, boolean optional, HandlerThread thread,
                                                              StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {
    }
}
