// Stand-in for FML's FMLClientSetupEvent (host; not rebuilt): client setup, posted once on the client.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
