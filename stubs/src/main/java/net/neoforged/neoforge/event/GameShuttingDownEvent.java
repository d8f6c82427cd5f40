// Stand-in for NeoForge's GameShuttingDownEvent (host; not rebuilt): posted once as the game closes.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
}
