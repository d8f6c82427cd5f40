// Stand-in for NeoForge's RegisterPayloadHandlersEvent (host; not rebuilt): mods register their payload types on it.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final List<PayloadRegistrar.Registration<?>> registrations = new ArrayList<>();

    /**
     * Registrars add to this event's list; NeoForge's feed its network registry instead.
     */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, registrations);
    }

    public List<PayloadRegistrar.Registration<?>> getRegistrations() {
        return Collections.unmodifiableList(registrations);
    }
}
