// Stand-in for Minecraft's ReloadableServerResources (host; not rebuilt): the data-pack contents of a world load.
package net.minecraft.server;

public class ReloadableServerResources {
}
