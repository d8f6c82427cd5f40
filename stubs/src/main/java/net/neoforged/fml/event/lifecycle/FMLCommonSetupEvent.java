// Stand-in for FML's FMLCommonSetupEvent (host; not rebuilt): common setup, posted once on every side.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
