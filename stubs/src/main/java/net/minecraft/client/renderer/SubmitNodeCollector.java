// Stand-in for Minecraft's SubmitNodeCollector (host; not rebuilt): only the type a mixin handler names.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
