// Stand-in for FML's IModBusEvent (host; not rebuilt): marks events posted on a mod's own event bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
