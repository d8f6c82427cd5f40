// Stand-in for NeoForge's OnDatapackSyncEvent (host; not rebuilt): posted when datapack contents are synced to players.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
}
