// Stand-in for Minecraft's SubmitNodeCollector (host; not rebuilt): the type the hand and entity hooks pass on.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
