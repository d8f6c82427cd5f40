// Stand-in for FML's FMLLoadCompleteEvent (host; not rebuilt): the last loading event, after every mod is set up.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
