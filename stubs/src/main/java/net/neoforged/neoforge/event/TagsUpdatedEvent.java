// Stand-in for NeoForge's TagsUpdatedEvent (host; not rebuilt): posted after tags are (re)loaded.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    private final RegistryAccess registryAccess;
    private final boolean fromClientPacket;

    public TagsUpdatedEvent(RegistryAccess registryAccess, boolean fromClientPacket) {
        this.registryAccess = registryAccess;
        this.fromClientPacket = fromClientPacket;
    }

    public RegistryAccess getLookupProvider() {
        return registryAccess;
    }

    public boolean shouldUpdateStaticData() {
        return !fromClientPacket;
    }
}
